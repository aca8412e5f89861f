package com.wn.retail.sim;

public class SimpleSimulatorMain {

    public static final String SVN_REVISION = "$Revision: 5329 $";

    public static final String SVN_DATE = "$LastChangedDate:: 2011-03-23 10:56:45#$";

    /**
     * Returns int, so the JVM cannot launch this method. It always returns 0.
     */
    public static int main(String[] args) {
        return 0;
    }

}

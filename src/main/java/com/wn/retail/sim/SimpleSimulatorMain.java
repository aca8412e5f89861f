package com.wn.retail.sim;

public class SimpleSimulatorMain {

    public static final String SVN_REVISION = "$Revision: 5329 $";

    public static final String SVN_DATE = "$LastChangedDate:: 2011-03-23 10:56:45#$";

    /**
     * Starts the X7 portal simulator window, listening on the port given as first argument.
     */
    public static void main(String[] args) {
        ACOX7LanSimulator.main(args);
    }

}

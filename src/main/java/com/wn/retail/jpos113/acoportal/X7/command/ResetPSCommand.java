package com.wn.retail.jpos113.acoportal.X7.command;

/**
 * Reset the portal scanner ("RS").
 */
public class ResetPSCommand extends BaseCommand {

    public ResetPSCommand() {
        super("RS", new byte[0]);
    }
}

package com.wn.retail.jpos113.acoportal.X7.command;

/**
 * Shut the portal scanner down ("SD").
 */
public class ShutdownPSCommand extends BaseCommand {

    public ShutdownPSCommand() {
        super("SD", new byte[0]);
    }
}

package com.wn.retail.jpos113.acoportal.X7.command;

/**
 * Restart the portal scanner ("RT").
 */
public class RestartPSCommand extends BaseCommand {

    public RestartPSCommand() {
        super("RT", new byte[0]);
    }
}

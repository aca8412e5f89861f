package com.wn.retail.jpos113.acoportal.X7.command;

/**
 * Disable the portal scanner ("DI").
 */
public class DisablePSCommand extends BaseCommand {

    public DisablePSCommand() {
        super("DI", new byte[0]);
    }
}

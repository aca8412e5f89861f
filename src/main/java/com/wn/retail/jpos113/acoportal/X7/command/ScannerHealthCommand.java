package com.wn.retail.jpos113.acoportal.X7.command;

/**
 * Ask for the health text; the portal answers with a HealthMessage ("HE").
 */
public class ScannerHealthCommand extends BaseCommand {

    public ScannerHealthCommand() {
        super("HE", new byte[0]);
    }
}

package com.wn.retail.jpos113.acoportal.X7.command;

/**
 * Ask for the extended health (XML); the portal answers with a HealthExMessage ("HX").
 */
public class ScannerHealthExCommand extends BaseCommand {

    public ScannerHealthExCommand() {
        super("HX", new byte[0]);
    }
}

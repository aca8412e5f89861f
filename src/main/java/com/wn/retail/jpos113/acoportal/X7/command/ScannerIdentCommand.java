package com.wn.retail.jpos113.acoportal.X7.command;

/**
 * Ask for the identification; the portal answers with an IdentificationMessage ("ID").
 */
public class ScannerIdentCommand extends BaseCommand {

    public ScannerIdentCommand() {
        super("ID", new byte[0]);
    }
}

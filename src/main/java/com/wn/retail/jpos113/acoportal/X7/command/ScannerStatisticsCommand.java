package com.wn.retail.jpos113.acoportal.X7.command;

/**
 * Ask for the statistics; the portal answers with a StatisticsMessage ("ST").
 */
public class ScannerStatisticsCommand extends BaseCommand {

    public ScannerStatisticsCommand() {
        super("ST", new byte[0]);
    }
}

package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Statistics text of the portal ('S'), the answer to a ScannerStatisticsCommand.
 */
public class StatisticsMessage extends BaseMessage {

    public StatisticsMessage(byte[] frame) {
        super(frame);
    }
}

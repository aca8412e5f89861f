package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Extended health (XML) of the portal ('X'), the answer to a ScannerHealthExCommand.
 */
public class HealthExMessage extends BaseMessage {

    public HealthExMessage(byte[] frame) {
        super(frame);
    }
}

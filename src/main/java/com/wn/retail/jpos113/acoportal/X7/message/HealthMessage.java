package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Health text of the portal ('H'), the answer to a ScannerHealthCommand.
 */
public class HealthMessage extends BaseMessage {

    public HealthMessage(byte[] frame) {
        super(frame);
    }
}

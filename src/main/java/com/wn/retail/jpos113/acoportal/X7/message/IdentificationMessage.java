package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Identification text of the portal ('D'), the answer to a ScannerIdentCommand.
 */
public class IdentificationMessage extends BaseMessage {

    public IdentificationMessage(byte[] frame) {
        super(frame);
    }
}

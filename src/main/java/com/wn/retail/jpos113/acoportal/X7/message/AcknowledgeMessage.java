package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Answer of the portal to a command ('A'): "OK" or "NO", optionally followed by a 16 bit length
 * and additional data.
 */
public class AcknowledgeMessage extends BaseMessage {

    public AcknowledgeMessage(byte[] frame) {
        super(frame);
    }
}

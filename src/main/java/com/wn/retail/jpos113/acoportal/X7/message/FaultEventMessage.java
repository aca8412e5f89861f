package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Fault of the portal ('F'): fault type, then the fault length, number and details.
 */
public class FaultEventMessage extends BaseMessage {

    public FaultEventMessage(byte[] frame) {
        super(frame);
    }
}

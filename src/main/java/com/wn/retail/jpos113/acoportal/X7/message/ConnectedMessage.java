package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Sent by the portal on connect ('C'): protocol major and minor version, current state, 16 bit
 * length and connect data.
 */
public class ConnectedMessage extends BaseMessage {

    public ConnectedMessage(byte[] frame) {
        super(frame);
    }
}

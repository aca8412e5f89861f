package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Connection check of the portal ('K'); the host may answer with a HostRespCommand.
 */
public class CheckConnectMessage extends BaseMessage {

    public CheckConnectMessage(byte[] frame) {
        super(frame);
    }
}

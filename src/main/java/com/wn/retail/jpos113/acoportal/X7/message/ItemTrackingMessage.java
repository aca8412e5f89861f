package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Tracking of an item ('T').
 * <p/>
 * Payload: item ID (4 bytes), then the body: position, length and speed (16 bit each).
 */
public class ItemTrackingMessage extends BaseMessage {

    public ItemTrackingMessage(byte[] frame) {
        super(frame);
        itemID = getInt32Value(frame, HEADER);
        bodyOffset = HEADER + 4;
    }
}

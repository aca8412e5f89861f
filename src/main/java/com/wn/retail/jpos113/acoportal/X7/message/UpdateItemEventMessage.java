package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Update of an earlier item event ('U'): announces further images and label choices for the item.
 * <p/>
 * Payload: item ID (4 bytes), then pairs of a sub-message letter and its count
 * ('P' images, 'O' label choices).
 */
public class UpdateItemEventMessage extends BaseMessage {

    public UpdateItemEventMessage(byte[] frame) {
        super(frame);
        itemID = getInt32Value(frame, HEADER);
        bodyOffset = HEADER + 4;
    }
}

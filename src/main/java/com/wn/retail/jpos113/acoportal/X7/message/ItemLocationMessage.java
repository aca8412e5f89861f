package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Location of an item ('L').
 * <p/>
 * Payload: item ID (4 bytes), image ID (4 bytes), then the body: model type (1 byte), model
 * length (16 bit), model data.
 */
public class ItemLocationMessage extends BaseMessage {

    public ItemLocationMessage(byte[] frame) {
        super(frame);
        itemID = getInt32Value(frame, HEADER);
        imageID = getInt32Value(frame, HEADER + 4);
        bodyOffset = HEADER + 8;
    }
}

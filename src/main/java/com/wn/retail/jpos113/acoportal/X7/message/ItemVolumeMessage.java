package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Volume of an item ('V').
 * <p/>
 * Payload: item ID (4 bytes), then the body: low and high estimate (32 bit each), model type
 * (1 byte), model length (16 bit), model data.
 */
public class ItemVolumeMessage extends BaseMessage {

    public ItemVolumeMessage(byte[] frame) {
        super(frame);
        itemID = getInt32Value(frame, HEADER);
        bodyOffset = HEADER + 4;
    }
}

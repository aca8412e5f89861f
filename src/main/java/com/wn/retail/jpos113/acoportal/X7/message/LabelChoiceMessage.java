package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Label chosen for an item ('O').
 * <p/>
 * Payload: item ID (4 bytes), image ID (4 bytes), then the body: choice (1 byte), barcode data.
 */
public class LabelChoiceMessage extends BaseMessage {

    public LabelChoiceMessage(byte[] frame) {
        super(frame);
        itemID = getInt32Value(frame, HEADER);
        imageID = getInt32Value(frame, HEADER + 4);
        bodyOffset = HEADER + 8;
    }
}

package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Label of an item ('B').
 * <p/>
 * Payload: item ID (4 bytes), image ID (4 bytes), count of (supplementary) barcodes (1 byte),
 * then the body: barcode format (1 byte), barcode length (16 bit), barcode data.
 */
public class LabelDataMessage extends BaseMessage {

    public LabelDataMessage(byte[] frame) {
        super(frame);
        itemID = getInt32Value(frame, HEADER);
        imageID = getInt32Value(frame, HEADER + 4);
        bodyOffset = HEADER + 9;
    }
}

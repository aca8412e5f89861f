package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Picture of an item ('P').
 * <p/>
 * Payload: image ID (4 bytes), then the body: camera orientation (1 byte), image format
 * (1 byte), image data.
 */
public class ImageDataMessage extends BaseMessage {

    public ImageDataMessage(byte[] frame) {
        super(frame);
        imageID = getInt32Value(frame, HEADER);
        bodyOffset = HEADER + 4;
    }
}

package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Update of an earlier item event ('U'): announces further images and label choices for the item.
 * <p/>
 * Payload: item ID (4 bytes), then pairs of a sub-message letter and its count
 * ('P' images, 'B' labels, 'O' label choices, 'L' locations, 'T' tracking, 'V' volume). A pair
 * with the letter 'F' carries the item flag (bit 3: an update of the item will follow); without
 * it the flag is 0.
 */
public class UpdateItemEventMessage extends BaseMessage {

    public UpdateItemEventMessage(byte[] frame) {
        super(frame);
        itemID = getInt32Value(frame, HEADER);
        bodyOffset = HEADER + 4;
        for (int i = bodyOffset; i + 1 < frame.length; i += 2) {
            if (frame[i] == 'F') {
                itemFlag = frame[i + 1] & 0xff;
            }
        }
    }
}

package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * Item event ('I'): an item has passed the portal; announces the sub-messages that follow for it.
 * <p/>
 * Payload: item ID (4 bytes), then pairs of a sub-message letter and its count
 * ('P' images, 'B' labels, 'O' label choices, 'L' locations, 'T' tracking, 'V' volume). A pair
 * with the letter 'F' carries the item flag (bit 3: an update of the item will follow); without
 * it the flag is 0.
 */
public class ItemEventMessage extends BaseMessage {

    public ItemEventMessage(byte[] frame) {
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

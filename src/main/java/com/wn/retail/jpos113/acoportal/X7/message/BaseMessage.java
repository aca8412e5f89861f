package com.wn.retail.jpos113.acoportal.X7.message;

/**
 * A message of the X7 portal scanner, kept as the whole frame it arrived in.
 * <p/>
 * Frame: 1 byte message ID, the payload length as 4 bytes big endian, then the payload.
 * The message IDs are the letters the portal uses; item events announce their sub-messages with
 * the same letters:
 * 'A' acknowledge, 'K' check connect, 'C' connected, 'F' fault event, 'H' health, 'X' health
 * extended, 'D' identification, 'P' image data, 'I' item event, 'L' item location, 'T' item
 * tracking, 'V' item volume, 'O' label choice, 'B' label data, 'S' statistics, 'U' update item
 * event. Any other ID gives a plain BaseMessage.
 * <p/>
 * Item, image and label kinds start their payload with the IDs they carry (4 bytes big endian
 * each); {@link #getMessage()} returns the part behind them.
 */
public class BaseMessage {

    /** Length of the frame header: message ID and payload length. */
    protected static final int HEADER = 5;

    /** the most bytes of a frame shown by {@link #getHexMessage()} */
    private static final int HEX_MAX = 30;

    private static String hexMessage = "";

    protected byte[] frame;
    /** offset of the message body in the frame */
    protected int bodyOffset = HEADER;
    protected int itemID = 0;
    protected int imageID = 0;
    protected int itemFlag = 0;

    /**
     * @param frame the whole frame including its header (may be null for an empty message)
     */
    public BaseMessage(byte[] frame) {
        this.frame = frame;
    }

    /**
     * Create the message of the kind given by the message ID of a frame.
     *
     * @param buffer buffer holding the frame
     * @param offset offset of the frame's message ID
     * @param length length of the whole frame including its header
     * @return the message; it holds a copy of the frame
     */
    public static BaseMessage createMessage(byte[] buffer, int offset, int length) {
        byte[] f = new byte[length];
        System.arraycopy(buffer, offset, f, 0, length);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length && i < HEX_MAX; i++) {
            sb.append(String.format("%02X ", f[i] & 0xff));
        }
        hexMessage = sb.toString();

        switch (f[0]) {
            case 'A': return new AcknowledgeMessage(f);
            case 'K': return new CheckConnectMessage(f);
            case 'C': return new ConnectedMessage(f);
            case 'F': return new FaultEventMessage(f);
            case 'H': return new HealthMessage(f);
            case 'X': return new HealthExMessage(f);
            case 'D': return new IdentificationMessage(f);
            case 'P': return new ImageDataMessage(f);
            case 'I': return new ItemEventMessage(f);
            case 'L': return new ItemLocationMessage(f);
            case 'T': return new ItemTrackingMessage(f);
            case 'V': return new ItemVolumeMessage(f);
            case 'O': return new LabelChoiceMessage(f);
            case 'B': return new LabelDataMessage(f);
            case 'S': return new StatisticsMessage(f);
            case 'U': return new UpdateItemEventMessage(f);
            default:  return new BaseMessage(f);
        }
    }

    /**
     * @return the first bytes (at most 30) of the frame last given to createMessage as hex pairs
     */
    public static String getHexMessage() {
        return hexMessage;
    }

    /**
     * @return the unsigned 16 bit big endian value at offset
     */
    public static int getInt16Value(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /**
     * @return the 32 bit big endian value at offset
     */
    public static int getInt32Value(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
            | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /**
     * @return the message ID (first byte of the frame)
     */
    public int getMessageID() {
        return frame[0];
    }

    /**
     * @return the length of the message body
     */
    public int getLength() {
        return frame.length - bodyOffset;
    }

    /**
     * @return a copy of the message body
     */
    public byte[] getMessage() {
        byte[] body = new byte[getLength()];
        System.arraycopy(frame, bodyOffset, body, 0, body.length);
        return body;
    }

    public int getItemID() {
        return itemID;
    }

    public int getItemFlag() {
        return itemFlag;
    }

    public int getImageID() {
        return imageID;
    }
}

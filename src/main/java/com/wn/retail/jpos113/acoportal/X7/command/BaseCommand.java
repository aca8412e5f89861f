package com.wn.retail.jpos113.acoportal.X7.command;

/**
 * A command to the X7 portal scanner, kept as the whole frame to send.
 * <p/>
 * Frame: 1 byte command ID 'C', the payload length as 4 bytes big endian, then the payload:
 * the 2 letter command code and its arguments.
 */
public class BaseCommand {

    /** ID byte of every command frame */
    private static final byte COMMAND_ID = 'C';

    private final String code;
    private final byte[] sequence;

    /**
     * @param code the 2 letter command code
     * @param args the arguments following the code (may be empty)
     */
    protected BaseCommand(String code, byte[] args) {
        this.code = code;
        int length = 2 + args.length;
        sequence = new byte[5 + length];
        sequence[0] = COMMAND_ID;
        sequence[1] = (byte) (length >>> 24);
        sequence[2] = (byte) (length >>> 16);
        sequence[3] = (byte) (length >>> 8);
        sequence[4] = (byte) length;
        sequence[5] = (byte) code.charAt(0);
        sequence[6] = (byte) code.charAt(1);
        System.arraycopy(args, 0, sequence, 7, args.length);
    }

    /**
     * @return the whole frame to send
     */
    public byte[] getSequence() {
        return sequence;
    }

    /**
     * @return the length of the whole frame
     */
    public int getLength() {
        return sequence.length;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" ").append(code);
        for (int i = 7; i < sequence.length; i++) {
            sb.append(String.format(" %02X", sequence[i] & 0xff));
        }
        return sb.toString();
    }
}

package com.wn.retail.jpos113.acoportal.X7.command;

/**
 * Identify an item by a barcode ("SI").
 * <p/>
 * Arguments: flag (4 bytes), barcode format (1 byte), item ID and image ID (4 bytes big endian
 * each), barcode length (16 bit), barcode data. Item and image ID are given as decimal text, as
 * the service hands them out.
 */
public class IdentifyItemCommand extends BaseCommand {

    public IdentifyItemCommand(byte[] itemID, byte[] imageID, byte[] flag, byte format,
            byte[] code) {
        super("SI", arguments(itemID, imageID, flag, format, code));
    }

    private static byte[] arguments(byte[] itemID, byte[] imageID, byte[] flag, byte format,
            byte[] code) {
        int item = Integer.parseInt(new String(itemID).trim());
        int image = Integer.parseInt(new String(imageID).trim());
        byte[] args = new byte[15 + code.length];
        System.arraycopy(flag, 0, args, 0, 4);
        args[4] = format;
        for (int i = 0; i < 4; i++) {
            args[5 + i] = (byte) (item >>> (24 - 8 * i));
            args[9 + i] = (byte) (image >>> (24 - 8 * i));
        }
        args[13] = (byte) (code.length >>> 8);
        args[14] = (byte) code.length;
        System.arraycopy(code, 0, args, 15, code.length);
        return args;
    }
}

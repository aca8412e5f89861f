package com.wn.retail.jpos113.acoportal.X7.command;

/**
 * Play a sound on the portal scanner ("PS" + sound index byte + volume byte, 0xFF full volume).
 */
public class PlaySoundCommand extends BaseCommand {

    public PlaySoundCommand(int index, int volume) {
        super("PS", new byte[] {(byte) index, (byte) volume});
    }
}

package com.wn.retail.jpos113.acoportal.X7.command;

/**
 * Put the portal scanner to sleep ("SL" + mode byte: 20 lightly, 21 deeply).
 */
public class SleepPSCommand extends BaseCommand {

    public SleepPSCommand(int mode) {
        super("SL", new byte[] {(byte) mode});
    }
}

package com.wn.retail.jpos113.acoportal.X7.command;

/**
 * Answer of the host to a CheckConnectMessage ("HR").
 */
public class HostRespCommand extends BaseCommand {

    public HostRespCommand() {
        super("HR", new byte[0]);
    }
}

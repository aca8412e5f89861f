package com.wn.retail.jpos113.acoportal.X7.command;

/**
 * Enable the portal scanner ("EN").
 */
public class EnablePSCommand extends BaseCommand {

    public EnablePSCommand() {
        super("EN", new byte[0]);
    }
}

/*
 * Declares what a device-layer port must offer: close, claim and release, enable and disable, one
 * way to register listeners, flush, write, a combined write-then-read, and a description.
 * Implementations are opened by their constructor, then claimed, then enabled.
 */
package com.wn.retail.jpos113.dcal;

import jpos.JposException;

/**
 * A device of the device layer (DCAL): opened by its constructor, then claimed and enabled.
 */
public abstract class IRetailDevice {

  /**
   * Boolean.getBoolean is true only when the JVM system property WNJavaPOS.debug.dcal is set to
   * "true" (any case), so debug is off by default; it is read once when the class loads.
   */
  protected static boolean debug = Boolean.getBoolean("WNJavaPOS.debug.dcal");

  public abstract void close() throws JposException;

  public abstract void claim() throws JposException;

  public abstract void claim(int timeout) throws JposException;

  public abstract void release() throws JposException;

  public abstract boolean isClaimed();

  public abstract void enable() throws JposException;

  public abstract void disable() throws JposException;

  public abstract boolean isEnabled();

  public abstract void addEventListener(DCALEventListener l) throws JposException;

  public abstract void removeEventListener(DCALEventListener l);

  public abstract void flush(int timeout) throws JposException;

  public abstract boolean write(byte[] buffer, int offset, int nBytes, int timeout) throws JposException;

  public abstract int writeRead(byte[] buffer, int writeOffset, int nBytes, byte[] readBuffer, int readOffset,
      int maxBytes, int timeout) throws JposException;

  public abstract String getDescription(int descriptionIndex);
}

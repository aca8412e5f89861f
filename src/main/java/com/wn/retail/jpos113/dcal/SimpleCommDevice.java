/*
 * Wraps one jSerialComm serial port as a device-layer port. The constructor reads the path and
 * line settings from the configuration, opens the port and starts a daemon reader thread. That
 * thread loops while the port is open and hands each chunk of input to the single listener, but
 * only while enabled. Claim, enable and open are flags checked in order: enable needs a claim and
 * write needs enable. Closing clears all flags, closes the port and waits briefly for the reader
 * to end.
 */
package com.wn.retail.jpos113.dcal;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposConst;
import jpos.JposException;

/**
 * A serial port (jSerialComm). The configuration entry gives the device path ("port", e.g. /dev/ttyS0
 * or a pty) and the line settings "baudrate", "bits", "stopbits" and "parity" (none|odd|even).
 * Its users (the SPS devices through {@link SharedCommDevice}) pass the parameters "shared,asyncRead":
 * a reader thread gives all input to the listener, so read() and writeRead() are not allowed.
 */
public class SimpleCommDevice extends IRetailDevice {

  private final OSServiceConfiguration configuration;
  private final String portName;
  private final SerialPort port;
  /**
   * Volatile because the reader thread loops on this flag; close() sets it false so the loop ends.
   */
  private volatile boolean opened = false;
  private boolean claimed = false;
  private volatile boolean enabled = false;
  /**
   * Holds one listener only; a second addEventListener replaces the first, so fan-out to several
   * users must happen in the listener (as SharedCommDevice does).
   */
  private volatile DCALEventListener listener = null;
  private final Thread reader;

  public SimpleCommDevice(String params, OSServiceConfiguration config) throws JposException {
    configuration = config;
    portName = config.getValue("port");
    if (portName == null)
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "SimpleCommDevice: entry '" + config.getKeyName() + "' has no port");
    try {
      port = SerialPort.getCommPort(portName);
    } catch (SerialPortInvalidPortException e) {
      throw new JposException(JposConst.JPOS_E_NOHARDWARE, "SimpleCommDevice: no port " + portName, e);
    }
    String parity = config.getValue("parity");
    // Defaults are 9600 baud, 8 bits and 1 stop bit. Only stopbits=2 gives two stop bits; any
    // other number gives one. Parity other than "odd" or "even" (any case), or no parity entry at
    // all, means none.
    port.setComPortParameters(intValue("baudrate", 9600), intValue("bits", 8),
        intValue("stopbits", 1) == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT,
        "odd".equalsIgnoreCase(parity) ? SerialPort.ODD_PARITY
            : "even".equalsIgnoreCase(parity) ? SerialPort.EVEN_PARITY : SerialPort.NO_PARITY);
    // Semi-blocking read with 200 ms: readBytes returns once at least one byte is there, or with 0
    // after 200 ms, so the reader rechecks opened at least that often; writes block until done.
    port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 200, 0);
    if (!port.openPort())
      throw new JposException(JposConst.JPOS_E_NOHARDWARE, "SimpleCommDevice: can't open port " + portName);
    // Must be set before the reader starts, or its while loop would end at once.
    opened = true;
    reader = new Thread("SimpleCommDevice-" + portName) {
      public void run() {
        readInput();
      }
    };
    // Daemon so a thread left blocked in a read never keeps the JVM alive.
    reader.setDaemon(true);
    reader.start();
  }

  private int intValue(String key, int def) throws JposException {
    String s = configuration.getValue(key);
    try {
      // Values are trimmed, so " 19200 " parses; a missing key gives the default, and text that is
      // not a number raises JPOS_E_NOSERVICE instead of NumberFormatException.
      return s == null ? def : Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      throw new JposException(JposConst.JPOS_E_NOSERVICE, "SimpleCommDevice: wrong " + key + " '" + s + "'");
    }
  }

  /** Reader thread: gives the input to the listener while enabled. */
  private void readInput() {
    byte[] buffer = new byte[256];
    while (opened) {
      int n = port.readBytes(buffer, buffer.length);
      // A negative count is a read failure and ends the thread for good; the opened check keeps a
      // failure seen after close() from being reported as an error.
      if (n < 0) {
        DCALEventListener l = listener;
        if (opened && l != null)
          l.errorOccurred(JposConst.JPOS_E_FAILURE, 0, "SimpleCommDevice: read from " + portName + " failed");
        return;
      }
      // Read once into a local so a concurrent removeEventListener cannot null it between the
      // check and the call.
      DCALEventListener l = listener;
      if (n > 0 && enabled && l != null) {
        // Copied so the 256-byte buffer can be reused by the next read while the listener still
        // holds its data.
        byte[] data = new byte[n];
        System.arraycopy(buffer, 0, data, 0, n);
        l.inputAvailable(data, n);
      }
    }
  }

  public void close() throws JposException {
    if (!opened)
      throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDevice: " + portName + " is closed");
    // Flags cleared before closing the port so the reader stops delivering input and leaves its
    // loop.
    enabled = false;
    claimed = false;
    opened = false;
    port.closePort();
    // close() may run on the reader thread itself, e.g. from a listener; joining itself would only
    // stall. The join waits at most one second, and an interrupt is passed on by restoring the
    // flag.
    if (reader != Thread.currentThread()) {
      try {
        reader.join(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public void claim() throws JposException {
    claim(0);
  }

  public void claim(int timeout) throws JposException {
    if (!opened)
      throw new JposException(JposConst.JPOS_E_CLOSED, "SimpleCommDevice: " + portName + " is closed");
    // Claim only sets a flag; claiming again while claimed succeeds.
    claimed = true;
  }

  public void release() throws JposException {
    if (!claimed)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "SimpleCommDevice: " + portName + " is not claimed");
    // Releasing also disables, so input stops and a new claim is needed before enable.
    enabled = false;
    claimed = false;
  }

  public boolean isClaimed() {
    return claimed;
  }

  public void enable() throws JposException {
    if (!claimed)
      throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "SimpleCommDevice: " + portName + " is not claimed");
    enabled = true;
  }

  public void disable() throws JposException {
    // Never fails, whether claimed, closed or already disabled.
    enabled = false;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void addEventListener(DCALEventListener l) throws JposException {
    listener = l;
  }

  public void removeEventListener(DCALEventListener l) {
    // Clears the listener only if it is the one registered; passing any other object changes
    // nothing.
    if (listener == l)
      listener = null;
  }

  public void flush(int timeout) throws JposException {
    // Drops both pending input and pending output of the port.
    port.flushIOBuffers();
  }

  public boolean write(byte[] buffer, int offset, int nBytes, int timeout) throws JposException {
    if (!enabled)
      throw new JposException(JposConst.JPOS_E_DISABLED, "SimpleCommDevice: " + portName + " is not enabled");
    // jSerialComm takes (buffer, count, offset) in this order; true only when all nBytes went out,
    // and an error result of -1 gives false.
    return port.writeBytes(buffer, nBytes, offset) == nBytes;
  }

  public int writeRead(byte[] buffer, int writeOffset, int nBytes, byte[] readBuffer, int readOffset, int maxBytes,
      int timeout) throws JposException {
    // Always fails because the reader thread takes all input, so no answer could be read here.
    throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDevice: writeRead() called for port " + portName
        + " although async thread is running");
  }

  public String getDescription(int descriptionIndex) {
    return "serial port " + portName;
  }
}

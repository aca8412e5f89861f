/*
 * Base for JavaPOS scanner services: it holds the common properties, a queue of pending events
 * drained by one daemon thread, property-trace and exception helpers, byte/text conversions and a
 * wildcard matcher for byte data. Subclasses call putEvent() from any thread; the thread from
 * startEventThread() takes the first deliverable event under the queue's lock and fires it outside
 * the lock. The eventQueue monitor guards the queue, maxEvents and eventThread. A change to
 * freezeEvents or dataEventEnabled only takes effect once checkEvents() or another putEvent()
 * wakes the thread. callbacks must be set before the first event is delivered, and
 * stopEventThread() ends delivery.
 */
package com.wn.retail.jpos113;

import java.util.Iterator;
import java.util.LinkedList;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.EventCallbacks;

/**
 * Base of the scanner services: the common JavaPOS properties, the event queue with its delivery
 * thread, and the helpers the services share.
 *
 * Events are queued by putEvent() and delivered on the event thread (startEventThread()) through
 * the callbacks in queue order. While FreezeEvents is true no event is delivered. DataEvents and
 * input ErrorEvents wait until DataEventEnabled is true; the other events pass them. A DataEvent
 * is delivered only if preDataEvent() returns true, and DataEventEnabled is false before the
 * application gets it.
 */
public abstract class WNBaseServiceWNLoggerBased implements JposServiceInstance, JposConst {

  protected WNLogger logger;
  /**
   * Used by deliverEvent() without a null check; if it is null, the NullPointerException is caught
   * and logged in deliverEvents() and that event is lost.
   */
  protected EventCallbacks callbacks;

  protected int state = JPOS_S_CLOSED;
  protected boolean claimed;
  /**
   * These three are volatile because they are written on application threads and read or written
   * on the event thread.
   */
  protected volatile boolean deviceEnabled;
  protected volatile boolean dataEventEnabled;
  protected volatile boolean freezeEvents;
  protected boolean autoDisable;
  protected int dataCount;
  protected int powerNotify = JPOS_PN_DISABLED;
  protected int powerState = JPOS_PS_UNKNOWN;
  protected int capPowerReporting = JPOS_PR_NONE;
  protected boolean capCompareFirmwareVersion;
  protected boolean capStatisticsReporting;
  protected boolean capUpdateFirmware;
  protected boolean capUpdateStatistics;
  protected String checkHealthText = "";
  protected String physicalDeviceName = "";
  protected String physicalDeviceDescription = "";

  /** true: the property getters trace what they return */
  private final boolean traceProperties;

  /**
   * Also serves as the monitor for maxEvents and eventThread, and for the event thread's wait().
   */
  private final LinkedList<QueuedEvent> eventQueue = new LinkedList<QueuedEvent>();
  /**
   * Only eventQueueIsFull() reads this; putEvent() adds regardless, so callers must check. Before
   * startEventThread() it is 0, so even an empty queue counts as full.
   */
  private int maxEvents;
  /**
   * The one thread allowed to deliver; clearing or replacing it tells a running delivery thread to
   * return when it next wakes.
   */
  private Thread eventThread;

  private static class QueuedEvent {
    final JposEvent event;
    final Object additionalData;

    QueuedEvent(JposEvent event, Object additionalData) {
      this.event = event;
      this.additionalData = additionalData;
    }
  }

  protected WNBaseServiceWNLoggerBased(String module, boolean traceProperties) {
    this(WNLibLoggerFactory.getLogger(module), traceProperties);
  }

  protected WNBaseServiceWNLoggerBased(WNLogger logger, boolean traceProperties) {
    this.logger = logger;
    this.traceProperties = traceProperties;
  }

  // ---------------------------------------------------------------------------------------------
  // event queue

  /** Queues the event; additionalData is handed to the pre/post hooks when it is delivered. */
  protected void putEvent(JposEvent event, Object additionalData) {
    synchronized (eventQueue) {
      eventQueue.addLast(new QueuedEvent(event, additionalData));
      // Wakes the event thread if it is waiting in deliverEvents().
      eventQueue.notifyAll();
    }
  }

  /** Lets the event thread look again for deliverable events (after FreezeEvents or DataEventEnabled changed). */
  protected void checkEvents() {
    synchronized (eventQueue) {
      eventQueue.notifyAll();
    }
  }

  protected void clearAllEvents() {
    synchronized (eventQueue) {
      eventQueue.clear();
    }
  }

  /** Removes the queued DataEvents and input ErrorEvents. */
  protected void clearInputEvents() {
    synchronized (eventQueue) {
      for (Iterator<QueuedEvent> it = eventQueue.iterator(); it.hasNext();) {
        // Status updates, DirectIO events and ErrorEvents with a non-input locus stay queued.
        if (isInputEvent(it.next().event))
          it.remove();
      }
    }
  }

  protected boolean eventQueueIsFull() {
    synchronized (eventQueue) {
      // Example: with maxEvents 10 and 10 queued events this returns true.
      return eventQueue.size() >= maxEvents;
    }
  }

  protected void startEventThread(String name, int maxEvents) {
    synchronized (eventQueue) {
      this.maxEvents = maxEvents;
      // deliverEvents() compares eventThread with the current thread, so the thread created here
      // becomes the only one that delivers.
      eventThread = new Thread(new Runnable() {
        public void run() {
          deliverEvents();
        }
      }, name);
      // Daemon, so a service that is never closed does not keep the JVM alive.
      eventThread.setDaemon(true);
      eventThread.start();
    }
  }

  protected void stopEventThread() {
    Thread t;
    synchronized (eventQueue) {
      t = eventThread;
      eventThread = null;
      // The waiting thread wakes, finds it is no longer eventThread and returns.
      eventQueue.notifyAll();
    }
    // Skipping the join when called on the event thread itself, e.g. from a callback, avoids
    // waiting forever on itself.
    if (t != null && t != Thread.currentThread()) {
      try {
        t.join();
      } catch (InterruptedException e) {
        // Restores the interrupt flag, since the interruption is swallowed here.
        Thread.currentThread().interrupt();
      }
    }
  }

  private static boolean isInputEvent(JposEvent e) {
    if (e instanceof DataEvent)
      return true;
    if (e instanceof ErrorEvent) {
      int locus = ((ErrorEvent) e).getErrorLocus();
      // Errors on output or elsewhere are not input events and bypass DataEventEnabled.
      return locus == JPOS_EL_INPUT || locus == JPOS_EL_INPUT_DATA;
    }
    return false;
  }

  /** the first event that may be delivered now, removed from the queue; null if none */
  private QueuedEvent takeDeliverableEvent() {
    // A frozen queue keeps every event; nothing is removed.
    if (freezeEvents)
      return null;
    for (Iterator<QueuedEvent> it = eventQueue.iterator(); it.hasNext();) {
      QueuedEvent q = it.next();
      // The scan continues past held input events. Example: queue [DataEvent, StatusUpdateEvent]
      // with DataEventEnabled false delivers the status update first and keeps the DataEvent.
      if (!dataEventEnabled && isInputEvent(q.event))
        continue;
      it.remove();
      return q;
    }
    return null;
  }

  private void deliverEvents() {
    while (true) {
      QueuedEvent q = null;
      synchronized (eventQueue) {
        // Leaves the loop either holding a deliverable event or with q still null because this
        // thread was stopped or replaced.
        while (eventThread == Thread.currentThread() && (q = takeDeliverableEvent()) == null) {
          try {
            eventQueue.wait();
          } catch (InterruptedException e) {
            // An interrupt ends the thread without delivering what remains queued.
            return;
          }
        }
        // Reached with q null only when this thread is no longer eventThread.
        if (eventThread != Thread.currentThread())
          return;
      }
      try {
        // Fired outside the lock so putEvent() from other threads, or from inside a callback, does
        // not block. A RuntimeException from the application is logged and the loop goes on.
        deliverEvent(q.event, q.additionalData);
      } catch (RuntimeException e) {
        logger.error("event delivery failed: %s", e);
      }
    }
  }

  private void deliverEvent(JposEvent event, Object additionalData) {
    if (event instanceof DataEvent) {
      DataEvent e = (DataEvent) event;
      // A false return drops the event silently and leaves DataEventEnabled unchanged.
      if (!preDataEvent(additionalData, e))
        return;
      // Cleared before firing so the application can set it again inside the callback; the next
      // input event waits until it does.
      dataEventEnabled = false;
      callbacks.fireDataEvent(e);
      postDataEvent(additionalData, e);
    } else if (event instanceof DirectIOEvent) {
      DirectIOEvent e = (DirectIOEvent) event;
      callbacks.fireDirectIOEvent(e);
      postDirectIOEvent(additionalData, e);
    } else if (event instanceof ErrorEvent) {
      callbacks.fireErrorEvent((ErrorEvent) event);
    } else if (event instanceof StatusUpdateEvent) {
      // Any other event type reaches no branch and is dropped.
      callbacks.fireStatusUpdateEvent((StatusUpdateEvent) event);
    }
  }

  /** called on the event thread before a DataEvent is delivered; false drops the event */
  protected boolean preDataEvent(Object additionalData, DataEvent e) {
    // Default: every DataEvent is delivered.
    return true;
  }

  /** called on the event thread after a DataEvent was delivered */
  protected void postDataEvent(Object additionalData, DataEvent e) {
  }

  /** called on the event thread after a DirectIOEvent was delivered */
  protected void postDirectIOEvent(Object additionalData, DirectIOEvent e) {
  }

  // ---------------------------------------------------------------------------------------------
  // exceptions

  protected void traceAndThrowJposException(JposException e) throws JposException {
    // Logs the codes and text, then rethrows the same exception object.
    logger.error("JposException(%d, %d): %s", e.getErrorCode(), e.getErrorCodeExtended(), e.getMessage());
    throw e;
  }

  /** throws the DCAL's error code and extended code with the given text */
  protected void traceAndThrowExceptionFromDCAL(JposException e, String message) throws JposException {
    // Keeps both error codes, chains the original as cause and prefixes the text. Example: message
    // "claim" and DCAL text "timeout" give "claim: timeout".
    traceAndThrowJposException(new JposException(e.getErrorCode(), e.getErrorCodeExtended(),
        message + ": " + e.getMessage(), e));
  }

  // ---------------------------------------------------------------------------------------------
  // property getters

  protected boolean returnGetBooleanProperties(String name, boolean value) {
    if (traceProperties)
      logger.debug("%s returns %b", name, value);
    return value;
  }

  protected int returnGetIntProperties(String name, int value) {
    if (traceProperties)
      logger.debug("%s returns %d", name, value);
    return value;
  }

  protected String returnGetStringProperties(String name, String value) {
    if (traceProperties)
      logger.debug("%s returns \"%s\"", name, value);
    return value;
  }

  protected byte[] returnGetByteArrayProperties(String name, byte[] value, int len) {
    // len limits only the traced text; the whole array is returned.
    if (traceProperties)
      logger.debug("%s returns '%s'", name, transformFromByteArray(value, 0, len));
    return value;
  }

  public int getState() throws JposException {
    return returnGetIntProperties("getState()", state);
  }

  public boolean getClaimed() throws JposException {
    return returnGetBooleanProperties("getClaimed()", claimed);
  }

  public boolean getDeviceEnabled() throws JposException {
    return returnGetBooleanProperties("getDeviceEnabled()", deviceEnabled);
  }

  public boolean getFreezeEvents() throws JposException {
    return returnGetBooleanProperties("getFreezeEvents()", freezeEvents);
  }

  public String getCheckHealthText() throws JposException {
    return returnGetStringProperties("getCheckHealthText()", checkHealthText);
  }

  public String getPhysicalDeviceName() throws JposException {
    return returnGetStringProperties("getPhysicalDeviceName()", physicalDeviceName);
  }

  public String getPhysicalDeviceDescription() throws JposException {
    return returnGetStringProperties("getPhysicalDeviceDescription()", physicalDeviceDescription);
  }

  public boolean getAutoDisable() throws JposException {
    return returnGetBooleanProperties("getAutoDisable()", autoDisable);
  }

  public int getDataCount() throws JposException {
    return returnGetIntProperties("getDataCount()", dataCount);
  }

  public boolean getDataEventEnabled() throws JposException {
    return returnGetBooleanProperties("getDataEventEnabled()", dataEventEnabled);
  }

  public int getCapPowerReporting() throws JposException {
    return returnGetIntProperties("getCapPowerReporting()", capPowerReporting);
  }

  public int getPowerNotify() throws JposException {
    return returnGetIntProperties("getPowerNotify()", powerNotify);
  }

  public int getPowerState() throws JposException {
    return returnGetIntProperties("getPowerState()", powerState);
  }

  public boolean getCapCompareFirmwareVersion() throws JposException {
    return returnGetBooleanProperties("getCapCompareFirmwareVersion()", capCompareFirmwareVersion);
  }

  public boolean getCapStatisticsReporting() throws JposException {
    return returnGetBooleanProperties("getCapStatisticsReporting()", capStatisticsReporting);
  }

  public boolean getCapUpdateFirmware() throws JposException {
    return returnGetBooleanProperties("getCapUpdateFirmware()", capUpdateFirmware);
  }

  public boolean getCapUpdateStatistics() throws JposException {
    return returnGetBooleanProperties("getCapUpdateStatistics()", capUpdateStatistics);
  }

  // ---------------------------------------------------------------------------------------------
  // methods for capabilities the services don't have

  public void resetStatistics(String statisticsBuffer) throws JposException {
    // Each of these methods throws JPOS_E_ILLEGAL through notSupported(), logging it first.
    notSupported("resetStatistics");
  }

  public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
    notSupported("retrieveStatistics");
  }

  public void updateStatistics(String statisticsBuffer) throws JposException {
    notSupported("updateStatistics");
  }

  public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
    notSupported("compareFirmwareVersion");
  }

  public void updateFirmware(String firmwareFileName) throws JposException {
    notSupported("updateFirmware");
  }

  public void clearInputProperties() throws JposException {
    notSupported("clearInputProperties");
  }

  private void notSupported(String method) throws JposException {
    traceAndThrowJposException(new JposException(JPOS_E_ILLEGAL, method + " not supported by the device"));
  }

  // ---------------------------------------------------------------------------------------------
  // helpers

  /** Inverse of transformFromByteArray: each char is a byte, "\xNN" is the byte 0xNN. */
  protected static byte[] transformToByteArray(String s) {
    if (s == null)
      return null;
    byte[] b = new byte[s.length()];
    int n = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Both hex digits must exist and be valid. Example: "A\x1bB" gives 41 1B 42, while a
      // trailing "\x1" is copied as three plain chars. Chars above 0xFF keep only their low 8
      // bits.
      if (c == '\\' && i + 3 < s.length() && s.charAt(i + 1) == 'x'
          && Character.digit(s.charAt(i + 2), 16) >= 0 && Character.digit(s.charAt(i + 3), 16) >= 0) {
        b[n++] = (byte) Integer.parseInt(s.substring(i + 2, i + 4), 16);
        i += 3;
      } else {
        b[n++] = (byte) c;
      }
    }
    byte[] r = new byte[n];
    System.arraycopy(b, 0, r, 0, n);
    return r;
  }

  /** printable bytes as chars, the others as "\xNN" */
  protected static String transformFromByteArray(byte[] b) {
    return b == null ? "<null>" : transformFromByteArray(b, 0, b.length);
  }

  protected static String transformFromByteArray(byte[] b, int offset, int len) {
    if (b == null)
      return "<null>";
    StringBuilder sb = new StringBuilder();
    // Bounded by the array length too, so a len running past the end is cut short instead of
    // throwing.
    for (int i = offset; i < offset + len && i < b.length; i++) {
      // Bytes are signed, so 0x80 to 0xFF fail the > 0x20 test and are escaped like controls and
      // space. A backslash becomes "\x5c", so transformToByteArray() restores it exactly.
      if (b[i] > 0x20 && b[i] != '\\' && b[i] != 0x7f) {
        sb.append((char) b[i]);
      } else {
        sb.append(String.format("\\x%02x", b[i] & 0xff));
      }
    }
    return sb.toString();
  }

  /** every byte as two hex digits followed by a space */
  public static String transformFromByteArray2(byte[] b, int offset, int len) {
    if (b == null)
      return "<null>";
    StringBuilder sb = new StringBuilder();
    // Example: {0x02, (byte) 0xAB} gives "02 ab ".
    for (int i = offset; i < offset + len && i < b.length; i++)
      sb.append(String.format("%02x ", b[i] & 0xff));
    return sb.toString();
  }

  /**
   * Matches data[offset..offset+len) against the pattern: '*' any bytes, '?' one byte, "[...]"
   * one byte of the set (ranges like 0-9 allowed), any other byte itself.
   *
   * @return 1 if the data matches, 0 if not
   */
  protected static int compareStringPattern(byte[] pattern, byte[] data, int offset, int len) {
    // end is exclusive: offset + len.
    return matches(pattern, 0, data, offset, offset + len) ? 1 : 0;
  }

  private static boolean matches(byte[] p, int pi, byte[] d, int di, int end) {
    while (pi < p.length) {
      if (p[pi] == '*') {
        // Tries every split point from di to end inclusive, so '*' may match nothing. Example:
        // pattern "12*" against "1234" succeeds at k = 4, when the rest of the pattern is empty
        // and matches only at end.
        for (int k = di; k <= end; k++) {
          if (matches(p, pi + 1, d, k, end))
            return true;
        }
        return false;
      }
      // Every element except '*' needs one data byte.
      if (di >= end)
        return false;
      if (p[pi] == '[') {
        int close = pi + 1;
        // Without a closing ']' the set runs to the end of the pattern. pi then passes p.length,
        // ending the loop.
        while (close < p.length && p[close] != ']')
          close++;
        boolean in = false;
        for (int k = pi + 1; k < close; k++) {
          // A '-' between two set members makes a range, compared as signed bytes. Example:
          // "[0-9A]" tests '0'..'9', skips past the range, then tests 'A'.
          if (k + 2 < close && p[k + 1] == '-') {
            in |= d[di] >= p[k] && d[di] <= p[k + 2];
            k += 2;
          } else {
            in |= d[di] == p[k];
          }
        }
        if (!in)
          return false;
        pi = close + 1;
      } else {
        if (p[pi] != '?' && p[pi] != d[di])
          return false;
        pi++;
      }
      di++;
    }
    // The whole pattern was used, so a match also needs all data consumed: "12" does not match
    // "123".
    return di == end;
  }
}

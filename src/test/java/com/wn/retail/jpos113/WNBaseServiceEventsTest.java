/*
 * Checks two parts of the services' base class against an anonymous subclass whose event callbacks
 * append each fired event to a list. Events are queued with putEvent, and checkEvents delivers
 * what freezeEvents and dataEventEnabled allow. compareStringPattern is checked on its own against
 * one label.
 */
package com.wn.retail.jpos113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

import org.junit.After;
import org.junit.Test;

/** The event delivery rules of the services' base class. */
public class WNBaseServiceEventsTest {

  private final List<JposEvent> fired = new ArrayList<JposEvent>();

  private final WNBaseServiceWNLoggerBased service = new WNBaseServiceWNLoggerBased("test", false) {
    public void deleteInstance() {}
  };

  {
    // JUnit creates a new instance for each test, so every test gets fresh callbacks and its own
    // event thread, which stop ends.
    service.callbacks = new EventCallbacks() {
      public void fireDataEvent(DataEvent e) { add(e); }
      public void fireDirectIOEvent(DirectIOEvent e) { add(e); }
      public void fireErrorEvent(ErrorEvent e) { add(e); }
      public void fireOutputCompleteEvent(OutputCompleteEvent e) { add(e); }
      public void fireStatusUpdateEvent(StatusUpdateEvent e) { add(e); }
      public BaseControl getEventSource() { return null; }
    };
    service.startEventThread("test", 10);
  }

  private void add(JposEvent e) {
    synchronized (fired) { fired.add(e); fired.notifyAll(); }
  }

  /** the events fired so far, waiting up to 500 ms for n of them */
  private List<JposEvent> firedAfter(int n) throws InterruptedException {
    synchronized (fired) {
      // Returns a copy once n events are in or after 500 ms; asking for one more event than
      // expected makes the test wait the full time and so proves no extra event came.
      long end = System.currentTimeMillis() + 500, left;
      while (fired.size() < n && (left = end - System.currentTimeMillis()) > 0)
        fired.wait(left);
      return new ArrayList<JposEvent>(fired);
    }
  }

  @After
  public void stop() {
    service.stopEventThread();
  }

  @Test
  public void freezeEventsHoldsAllAndDataEventEnabledHoldsInput() throws Exception {
    DataEvent data = new DataEvent(this, 0);
    ErrorEvent error = new ErrorEvent(this, JposConst.JPOS_E_ILLEGAL, 92, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR);
    DirectIOEvent dio = new DirectIOEvent(this, 82, 0, null);
    service.freezeEvents = true;
    service.putEvent(data, null);
    service.putEvent(error, null);
    service.putEvent(dio, null);
    // While frozen, none of the three queued events is fired.
    assertEquals(0, firedAfter(1).size());

    service.freezeEvents = false;
    service.checkEvents();
    // With data events disabled only the DirectIO event passes; the data event and the input error
    // stay queued.
    assertEquals(List.of(dio), firedAfter(2));

    service.dataEventEnabled = true;
    service.checkEvents();
    assertEquals(List.of(dio, data), firedAfter(3));
    // Delivering a data event clears dataEventEnabled, as the application must re-enable it.
    assertFalse(service.dataEventEnabled);

    service.dataEventEnabled = true;
    service.checkEvents();
    // The input error is delivered only once data events are enabled again, after the data event
    // queued before it.
    assertEquals(List.of(dio, data, error), firedAfter(3));
  }

  @Test
  public void labelPatterns() {
    // The tests expect 1 for a match and 0 otherwise: "0*" and "[x0]1?3*2" match the label from
    // position 1 on, while "[2-9]*" and "0?" do not.
    byte[] data = "A0123456789012".getBytes();
    assertEquals(1, WNBaseServiceWNLoggerBased.compareStringPattern("0*".getBytes(), data, 1, 13));
    assertEquals(0, WNBaseServiceWNLoggerBased.compareStringPattern("[2-9]*".getBytes(), data, 1, 13));
    assertEquals(1, WNBaseServiceWNLoggerBased.compareStringPattern("[x0]1?3*2".getBytes(), data, 1, 13));
    assertEquals(0, WNBaseServiceWNLoggerBased.compareStringPattern("0?".getBytes(), data, 1, 13));
  }
}

package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.SpsStandInProcess.PORTAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jpos.ItemDispenser;
import jpos.ItemDispenserConst;
import jpos.JposConst;
import jpos.JposException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The bagging area (WNBaggingArea, jpos.xml "BaggingArea": slot 1 = barrier 1 at position 1, slot 2 =
 * barrier 1 at 2 and barrier 2 at 1) through jpos.ItemDispenser against the SPS stand-in, started afresh for
 * each test.
 */
public class WNBaggingAreaTest {

  final ItemDispenser bagging = new ItemDispenser();
  final List<String> events = new ArrayList<String>();

  @Before
  public void startStandInOpenClaimEnable() throws Exception {
    PORTAL.start();
    // A DirectIO event is stored as "number data", e.g. "111 1" when bay 1 becomes occupied.
    bagging.addDirectIOListener(e -> record(e.getEventNumber() + " " + e.getData()));
    // A status update is stored as "SUE " plus its status, so it cannot be confused with a
    // DirectIO event number.
    bagging.addStatusUpdateListener(e -> record("SUE " + e.getStatus()));
    bagging.open("BaggingArea");
    bagging.claim(1000);
    bagging.setPowerNotify(JposConst.JPOS_PN_ENABLED);
    bagging.setDeviceEnabled(true);
    await("140 6"); // the first status block is reported, at rest with no flap open
    await("140 8");
    await("110 2");
  }

  @After
  public void closeAndStop() throws Exception {
    // Close errors are ignored because a test may already have closed the dispenser itself, as
    // openClaimEnableDisableReleaseClose does.
    try { bagging.close(); } catch (JposException e) { }
    PORTAL.stop();
  }

  void record(String s) {
    // notifyAll wakes a thread blocked in await so that it checks the list at once.
    synchronized (events) { events.add(s); events.notifyAll(); }
  }

  /** Waits for the event and drops it and all before it. */
  void await(String event) throws InterruptedException {
    // The deadline is 5 s; the 100 ms wait re-checks the clock even when no event arrives to
    // notify.
    long end = System.currentTimeMillis() + 5000;
    synchronized (events) {
      while (!events.contains(event) && System.currentTimeMillis() < end)
        events.wait(100);
      int i = events.indexOf(event);
      if (i < 0)
        fail("no event '" + event + "' in " + events);
      // Removes the match and everything before it: with ["140 6", "140 8", "110 2"], await("140
      // 8") leaves ["110 2"], so a second await of the same event needs a new one.
      events.subList(0, i + 1).clear();
    }
  }

  /** The checkHealth(INTERNAL) text, waiting up to 2 s for it to hold all the parts (the last status block may be on its way). */
  String health(String... parts) throws Exception {
    // Tries i = 0 to 20, about 2 s with the 100 ms sleeps; the last try returns the text even
    // without all parts, so assertHealth can show it in its failure.
    for (int i = 0; ; i++) {
      bagging.checkHealth(JposConst.JPOS_CH_INTERNAL);
      String text = bagging.getCheckHealthText();
      // With no parts allMatch is true, so health() returns the first text at once, as
      // checkHealthInternal needs.
      if (i == 20 || Arrays.stream(parts).allMatch(text::contains))
        return text;
      Thread.sleep(100);
    }
  }

  void assertHealth(String... parts) throws Exception {
    String text = health(parts);
    for (String part : parts)
      assertTrue(text, text.contains(part));
  }

  int state(int slot) throws JposException {
    Object[] result = new Object[1];
    // directIO 2 takes the slot number in the int array and puts the slot's state into result[0]
    // as an Integer.
    bagging.directIO(2, new int[] { slot }, result);
    return (Integer) result[0];
  }

  @Test
  public void openClaimEnableDisableReleaseClose() throws Exception {
    assertEquals(JposConst.JPOS_PS_ONLINE, bagging.getPowerState());
    assertEquals(ItemDispenserConst.ITEM_DS_OK, bagging.getDispenserStatus());
    assertEquals(2, bagging.getMaxSlots());
    bagging.setDeviceEnabled(false);
    // Disabled, the power state is no longer known, although power notify stays enabled.
    assertEquals(JposConst.JPOS_PS_UNKNOWN, bagging.getPowerState());
    bagging.setDeviceEnabled(true);                           // enabled again, the bays are still reported
    PORTAL.control("bay 1 occupied");
    await("111 1");
    bagging.release();
    assertFalse(bagging.getClaimed());
    bagging.close();
    assertEquals(JposConst.JPOS_S_CLOSED, bagging.getState());
  }

  @Test
  public void dispenseItemRoutesEachSlotAndRunsItsBelt() throws Exception {
    bagging.dispenseItem(new int[] { 1 }, 1);
    await("102 1");
    // Routing slot 1 moves barrier 1 to position 1 and starts belt 1, as the slot map in the class
    // comment gives.
    assertHealth("barrier 1: 1 (Position 1)", "bagging motor 1: running");
    bagging.dispenseItem(new int[] { 1 }, 2);
    await("102 2");
    // Slot 2 needs barrier 1 at 2 and barrier 2 at 1, and runs belt 2.
    assertHealth("barrier 1: 2 (Position 2)", "barrier 2: 1 (Position 1)", "bagging motor 2: running");
  }

  @Test
  public void jammedBarrierTimesOutWithItsBeltStill() throws Exception {
    PORTAL.control("barrierpos 1 7");
    await("SUE " + ItemDispenserConst.ITEM_SUE_JAM); // the stand-in has reported it before the dispense
    try {
      bagging.dispenseItem(new int[] { 1 }, 1);
      fail();
    } catch (JposException e) {
      // The dispense fails with a timeout rather than an error for the jam itself.
      assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
    }
    assertHealth("bagging motor 1: not running");
  }

  @Test
  public void directIO() throws Exception {
    Object[] list = new Object[2];
    bagging.directIO(999, new int[0], list);
    // directIO 999 puts the numbers of the supported commands into list[0], itself first.
    assertEquals("[999, 1, 2, 3, 4, 5, 6]", Arrays.toString((int[]) list[0]));
    bagging.directIO(6, new int[] { 2 }, null);               // select slot 2 without its belt
    await("102 2");
    // Slot 2 reads as selected (1), slot 1 as not selected (0).
    assertEquals(1, state(2));
    assertEquals(0, state(1));
    assertHealth("bagging motor 2: not running");
    bagging.directIO(1, new int[1], null);                    // deselect all
    assertEquals(0, state(2));
    PORTAL.control("bay 2 capacity 3");
    Thread.sleep(300);
    Object[] capacity = new Object[1];
    bagging.directIO(3, new int[] { 2 }, capacity);
    assertEquals(13, capacity[0]);
    int[] mode = { 1 };
    bagging.directIO(5, mode, null);
    mode[0] = 0;
    // directIO 5 set the mode to 1; directIO 4 writes the current mode back into the same array,
    // so mode[0], cleared to 0, reads 1 again.
    bagging.directIO(4, mode, null);
    assertEquals(1, mode[0]);
  }

  @Test
  public void controllerStatusBecomesEvents() throws Exception {
    String[][] steps = {
        { "bay 1 occupied", "111 1" }, { "bay 1 free", "110 1" },
        { "lock on", "121 0" }, { "lock off", "120 0" },
        { "estop on", "131 1" }, { "estop off", "130 1" },
        { "separatorstop on", "131 2" }, { "baggingstop on", "131 3" },
        { "flap 1 open", "141 1" }, { "flap 1 close", "140 1" },
        { "bagmotor 2 hot", "151 2" }, { "bagmotor 2 cool", "150 2" },
        { "vfd off", "SUE " + JposConst.JPOS_SUE_POWER_OFF_OFFLINE }, { "vfd on", "SUE " + JposConst.JPOS_SUE_POWER_ONLINE },
        { "barrierpos 3 7", "SUE " + ItemDispenserConst.ITEM_SUE_JAM }, { "barrierpos 3 0", "SUE " + ItemDispenserConst.ITEM_SUE_OK } };
    for (String[] step : steps) {
      PORTAL.control(step[0]);
      await(step[1]);
    }
    // The last step clears the jam, so the dispenser reports OK again.
    assertEquals(ItemDispenserConst.ITEM_DS_OK, bagging.getDispenserStatus());
  }

  @Test
  public void checkHealthInternal() throws Exception {
    String nl = System.getProperty("line.separator");
    // The whole text at rest, built with the platform line separator as the service writes it.
    assertEquals("DeviceStatus = OK;" + nl + "Controller Identification Code = Unknown;" + nl + "Current status =" + nl
        + "barrier 1: 0 (Position 0)" + nl + "barrier 2: 0 (Position 0)" + nl + "barrier 3: 0 (Position 0)" + nl
        + "barrier 4: 0 (Position 0)" + nl + "bagging motor 1: not running" + nl + "bagging motor 2: not running" + nl
        + "bagging motor 3: not running" + nl + "bagging motor 4: not running" + nl, health());
  }

  // ---- rules

  @Test
  public void statusBlockBarrierPositions() throws Exception {
    PORTAL.control("barrierpos 2 4");                         // positions 3 and 4 count as 0
    PORTAL.control("barrierpos 4 5");
    assertHealth("barrier 2: 0 (Position 0)", "barrier 4: 5 (Still Moving)");
    bagging.directIO(5, new int[] { 1 }, null);               // manual mode: a jam is not reported
    PORTAL.control("barrierpos 1 7");
    assertHealth("barrier 1: 7 (Jammed)");
    assertEquals(ItemDispenserConst.ITEM_DS_OK, bagging.getDispenserStatus());
  }

  @Test
  public void realTimeStatusSplitOverReads() throws Exception {
    // The service is reached through the control's private "service" field so that controller
    // input can be fed to it directly.
    Field service = jpos.BaseJposControl.class.getDeclaredField("service");
    service.setAccessible(true);
    WNBaggingArea area = (WNBaggingArea) service.get(bagging);
    // a real time status reply: at rest, barrier 1 at position 2
    byte[] status = { 0x32, 0, 0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0x0F, 0x02, 0, (byte) 0x98, 0 };
    // The 16-byte reply arrives as 13 bytes and then 3, so the service must keep the first part
    // until the block is complete.
    area.inputAvailable(Arrays.copyOfRange(status, 0, 13), 13);
    area.inputAvailable(Arrays.copyOfRange(status, 13, 16), 3);
    assertHealth("barrier 1: 2 (Position 2)");
  }

  @Test
  public void slotTopology() throws Exception {
    bagging.dispenseItem(new int[] { 1 }, 2);
    await("102 2");
    bagging.dispenseItem(new int[] { 1 }, 1);                 // slot 1 leaves barrier 2 (-1) where it is
    await("102 1");
    assertHealth("barrier 2: 1 (Position 1)");
    assertEquals(0, state(2));
    bagging.directIO(1, new int[1], null);                    // deselect all switches off the barriers of the first slot
    String log = new String(Files.readAllBytes(PORTAL.log.toPath()), StandardCharsets.US_ASCII);
    // Only barrier 1, which slot 1 uses, may be switched off; barrier 2 must get no off command.
    assertTrue(log, log.contains("barrier 1 off") && !log.contains("barrier 2 off"));
    try {
      bagging.dispenseItem(new int[] { 0 }, 1);               // no items: nothing to route
      fail();
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }
}

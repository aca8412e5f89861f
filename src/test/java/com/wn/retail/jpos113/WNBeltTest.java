package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.SpsStandInProcess.PORTAL;
import static com.wn.retail.jpos113.SpsStandInProcess.TUNNEL;
import static jpos.BeltConst.*;
import static jpos.JposConst.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.wn.retail.jpos113.dcal.ACO_SPS_2_CommDevice;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.SharedCommDevice;

import jpos.Belt;
import jpos.ItemDispenser;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

/**
 * The belt services WNBeltTunnel (belt 2) and WNBeltPortal (belt 1) through jpos.Belt and jpos.xml,
 * each on the line of its controller family's SPS stand-in.
 */
public class WNBeltTest {

  private static final String[] BELTS = { "BeltTunnel", "BeltPortal" };
  private final Map<Belt, BlockingQueue<String>> events = new HashMap<Belt, BlockingQueue<String>>();
  private final List<Belt> opened = new ArrayList<Belt>();

  @BeforeClass
  public static void startSps() throws Exception {
    TUNNEL.start();
    PORTAL.start();
  }

  @AfterClass
  public static void stopSps() throws Exception {
    TUNNEL.stop();
    PORTAL.stop();
  }

  @After
  public void closeAll() {
    for (Belt b : opened)
      try {
        b.close();
      } catch (JposException e) {
        // closed by the test
      }
  }

  private Belt enabled(String name) throws JposException {
    Belt b = new Belt();
    final BlockingQueue<String> q = new LinkedBlockingQueue<String>();
    // An event whose source is not this belt is prefixed "other source: ", so await, which matches
    // the plain text, fails when events reach the wrong control.
    b.addStatusUpdateListener(e -> q.add((e.getSource() == b ? "" : "other source: ") + "SUE " + e.getStatus()));
    b.addDirectIOListener(e -> q.add((e.getSource() == b ? "" : "other source: ") + "DIO " + e.getEventNumber()));
    // The queue is registered before open so that events raised while opening and enabling are
    // kept.
    events.put(b, q);
    b.open(name);
    opened.add(b);
    // Power notify is set while the belt is still disabled, before claim and enable.
    b.setPowerNotify(JPOS_PN_ENABLED);
    b.claim(1000);
    b.setDeviceEnabled(true);
    return b;
  }

  private void await(Belt b, String event) throws InterruptedException {
    // Drains the queue and drops non-matching events until a match, failing once 5 s pass with no
    // event.
    for (String e; (e = events.get(b).poll(5, TimeUnit.SECONDS)) != null;)
      if (e.equals(event))
        return;
    fail(event + " not received");
  }

  private static void awaitMotion(Belt b, int status) throws Exception {
    // Polls the motion status up to 100 times at 10 ms, about 1 s, then asserts it.
    for (int i = 0; i < 100 && b.getMotionStatus() != status; i++)
      Thread.sleep(10);
    assertEquals(status, b.getMotionStatus());
  }

  private static void assertNoThreadLeft() throws InterruptedException {
    // Joins every non-daemon thread except the test's own for up to 2 s; any still alive fails the
    // test.
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (!t.isDaemon() && t != Thread.currentThread()) {
        t.join(2000);
        assertFalse(t.getName() + " outlives the close", t.isAlive());
      }
  }

  @Test
  public void openClaimEnableDisableReleaseClose() throws Exception {
    for (String name : BELTS) {
      Belt b = enabled(name);
      assertTrue(b.getDeviceEnabled());
      await(b, "SUE " + JPOS_SUE_POWER_ONLINE);
      b.setDeviceEnabled(false);
      assertEquals(JPOS_PS_OFF_OFFLINE, b.getPowerState());
      b.release();
      assertFalse(b.getClaimed());
      b.close();
      assertEquals(JPOS_S_CLOSED, b.getState());
    }
  }

  @Test
  public void moveAtEachSpeedStepStopAndReset() throws Exception {
    for (String name : BELTS) {
      Belt b = enabled(name);
      // Moves at each forward step from 1 up to the capability, stopping after each one.
      for (int s = 1; s <= b.getCapSpeedStepsForward(); s++) {
        b.moveForward(s);
        awaitMotion(b, BELT_MT_FORWARD);
        b.stopBelt();
        awaitMotion(b, BELT_MT_STOPPED);
      }
      for (int s = 1; s <= b.getCapSpeedStepsBackward(); s++) {
        b.moveBackward(s);
        awaitMotion(b, BELT_MT_BACKWARD);
        b.stopBelt();
        awaitMotion(b, BELT_MT_STOPPED);
      }
      b.moveForward(1);
      awaitMotion(b, BELT_MT_FORWARD);
      // resetBelt also leaves the belt stopped.
      b.resetBelt();
      awaitMotion(b, BELT_MT_STOPPED);
    }
  }

  /** Two belts of the tunnel moved in different directions: each running thread resends its own belt's move (after 20 s). */
  @Test
  public void eachTunnelBeltResendsItsOwnMove() throws Exception {
    JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
    // The entries are copied and registered under new names, so a second tunnel belt (number 1)
    // runs beside belt 2 without changing the original entries.
    JposEntry belt1 = ((SimpleEntry) registry.getJposEntry("BeltTunnel")).copy();
    JposEntry dcal1 = ((SimpleEntry) registry.getJposEntry("Belt.BeltTunnel")).copy();
    belt1.modifyPropertyValue("beltNumber", "1");
    dcal1.modifyPropertyValue("dcalClass", "ACO_SPS_CommDevice BELT1");
    registry.addJposEntry("BeltTunnel1", belt1);
    registry.addJposEntry("Belt.BeltTunnel1", dcal1);
    Belt tunnel2 = enabled("BeltTunnel"), tunnel1 = enabled("BeltTunnel1");
    tunnel2.moveForward(1);
    tunnel1.moveBackward(2);
    awaitMotion(tunnel2, BELT_MT_FORWARD);
    awaitMotion(tunnel1, BELT_MT_BACKWARD);
    // 22 s is past the 20 s after which each running thread resends its move; both belts must
    // still move their own way.
    Thread.sleep(22000);
    assertEquals(BELT_MT_FORWARD, tunnel2.getMotionStatus());
    assertEquals(BELT_MT_BACKWARD, tunnel1.getMotionStatus());
  }

  /** The tunnel's controller does not answer: the enable fails, and after close no thread of the belt is left. */
  @Test
  public void enableWithoutAnswerLeavesNothingRunning() throws Exception {
    Belt b = new Belt();
    b.open("BeltTunnel");
    opened.add(b);
    b.claim(1000);
    TUNNEL.stop();
    try {
      b.setDeviceEnabled(true);
      fail("enabled without an answer");
    } catch (JposException e) {
      assertEquals(JPOS_E_FAILURE, e.getErrorCode());
    } finally {
      TUNNEL.start();
    }
    b.close();
    assertNoThreadLeft();
  }

  @Test
  public void commandAbortedThreeTimesFails() throws Exception {
    Belt portal = enabled("BeltPortal");
    PORTAL.control("abort on");
    Thread.sleep(300);
    try {
      portal.moveForward(1);
      fail("aborted three times");
    } catch (JposException e) {
      assertEquals(JPOS_E_FAILURE, e.getErrorCode());
    } finally {
      PORTAL.control("abort off");
      // Turning abort off again, with the same pause, keeps the aborts from reaching later tests.
      Thread.sleep(300);
    }
  }

  @Test
  public void controllerStatusBecomesEvents() throws Exception {
    Belt tunnel = enabled("BeltTunnel"), portal = enabled("BeltPortal");
    TUNNEL.control("barrier 2 on");
    await(tunnel, "SUE " + BELT_SUE_LIGHT_BARRIER_FORWARD_INTERRUPTED);
    assertTrue(tunnel.getLightBarrierForwardInterrupted());
    PORTAL.control("barrier 1 on");
    await(portal, "SUE " + BELT_SUE_LIGHT_BARRIER_FORWARD_INTERRUPTED);
    TUNNEL.control("barrier 2 off");
    await(tunnel, "SUE " + BELT_SUE_LIGHT_BARRIER_FORWARD_OK);
    TUNNEL.control("proximity on");
    await(tunnel, "DIO 91");
    PORTAL.control("cover open");
    await(portal, "SUE 14");
    String[][] both = { { "flap 1 open", "SUE " + BELT_SUE_SECURITY_FLAP_FORWARD_OPENED },
        { "flap 1 close", "SUE " + BELT_SUE_SECURITY_FLAP_FORWARD_CLOSED }, { "lock on", "DIO 93" },
        { "lock off", "DIO 94" }, { "separator on", "DIO 96" }, { "estop on", "SUE " + BELT_SUE_EMERGENCY_STOP },
        { null, "SUE " + JPOS_SUE_POWER_OFF_OFFLINE }, { "estop off", "DIO 95" }, { null, "SUE " + JPOS_SUE_POWER_ONLINE } };
    for (String[] step : both) {
      if (step[0] != null) {
        TUNNEL.control(step[0]);
        PORTAL.control(step[0]);
      }
      await(tunnel, step[1]);
      await(portal, step[1]);
    }
  }

  @Test
  public void directIOCommands() throws Exception {
    Belt tunnel = enabled("BeltTunnel"), portal = enabled("BeltPortal");
    Object[] list = new Object[2];
    tunnel.directIO(999, null, list);
    // directIO 999 lists the commands in list[0]: 1 to 4 for the tunnel, 1 to 5 and 46 for the
    // portal, which also puts 7 strings into list[1].
    assertArrayEquals(new int[] { 999, 1, 2, 3, 4 }, (int[]) list[0]);
    tunnel.directIO(1, new int[] { 2, 10 }, null);
    tunnel.directIO(2, new int[] { 1 }, null);
    tunnel.directIO(3, new int[] { 35 }, null);
    tunnel.directIO(4, new int[] { 0 }, null);
    portal.directIO(999, null, list);
    assertArrayEquals(new int[] { 999, 1, 2, 3, 4, 5, 46 }, (int[]) list[0]);
    assertEquals(7, ((String[]) list[1]).length);
    portal.directIO(1, new int[] { 2, 10 }, null);
    portal.directIO(3, new int[] { 35 }, null);
    portal.directIO(4, new int[] { 0 }, null);
    portal.directIO(5, new int[] { 0 }, null);
    portal.directIO(46, new int[] { 0 }, "1,2");
    // Each row is a belt, a command and its object: the tunnel has no command 5, the portal's 46
    // here gets no string, and the portal has no command 6; each must be refused as illegal.
    for (Object[] bad : new Object[][] { { tunnel, 5, null }, { portal, 46, null }, { portal, 6, null } })
      try {
        ((Belt) bad[0]).directIO((Integer) bad[1], new int[] { 0, 0 }, bad[2]);
        fail("directIO " + bad[1]);
      } catch (JposException e) {
        assertEquals(JPOS_E_ILLEGAL, e.getErrorCode());
      }
  }

  @Test
  public void checkHealthAndCapabilities() throws Exception {
    Belt tunnel = enabled("BeltTunnel"), portal = enabled("BeltPortal");
    for (Belt b : new Belt[] { tunnel, portal }) {
      b.checkHealth(JPOS_CH_INTERNAL);
      assertEquals("Internal HCheck: Successful", b.getCheckHealthText());
      assertTrue(b.getCapLightBarrierForward() && b.getCapSecurityFlapForward() && b.getCapMoveBackward());
      assertFalse(b.getCapAutoStopForward() || b.getCapLightBarrierBackward() || b.getCapRealTimeData()
          || b.getCapStatisticsReporting());
      assertEquals(JPOS_PR_STANDARD, b.getCapPowerReporting());
      assertEquals("BeltForTunnelScanner", b.getPhysicalDeviceName());
      // 1013000 is 1 * 1000000 + 13 * 1000 + 0, a "1.13.0" version in that numbering.
      assertEquals(1013000, b.getDeviceServiceVersion());
    }
    assertEquals(4, tunnel.getCapSpeedStepsForward());
    assertEquals(4, tunnel.getCapSpeedStepsBackward());
    assertEquals(8, portal.getCapSpeedStepsForward());
    assertEquals(8, portal.getCapSpeedStepsBackward());
    try {
      // Speed 5 is above the tunnel's 4 forward steps.
      tunnel.moveForward(5);
      fail("speed 5");
    } catch (JposException e) {
      assertEquals(JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }

  /**
   * The portal belt and the bagging area share a port: it stays open and enabled while one user has it, and
   * closes with the last, which also stops the controller's watchdog, so that the application can exit.
   */
  @Test
  public void sharedPortIsCountedAndClosedByTheLastUser() throws Exception {
    Belt portal = enabled("BeltPortal");
    ItemDispenser bagging = new ItemDispenser();
    bagging.open("BaggingArea");
    bagging.claim(1000);
    bagging.setDeviceEnabled(true);
    // The port is registered under the controller's configuration name while a service uses it.
    assertNotNull(SharedCommDevice.portExists("service.SPS_2"));
    portal.setDeviceEnabled(false);
    // Disabling the portal belt leaves the port enabled for the bagging area, so the dispense
    // still works.
    bagging.dispenseItem(new int[] { 1 }, 1);
    portal.close();
    // The portal belt has closed but the bagging area still holds the port.
    assertNotNull(SharedCommDevice.portExists("service.SPS_2"));
    bagging.close();
    // The last close removes the port, and no thread may remain running.
    assertNull(SharedCommDevice.portExists("service.SPS_2"));
    assertNoThreadLeft();
  }

  /**
   * The portal family's controller link on its own: an answer read through writeRead, a refused writeRead, then
   * release and close while enabled; the next command is acknowledged each time, and the watchdog ends.
   */
  @Test
  public void portalControllerLink() throws Exception {
    final BlockingQueue<Integer> input = new LinkedBlockingQueue<Integer>();
    ACO_SPS_2_CommDevice d = new ACO_SPS_2_CommDevice("BELT1", new OSServiceConfiguration("Belt.BeltPortal"));
    try {
      d.addEventListener(new DCALEventListener() {
        public void inputAvailable(byte[] data, int len) { input.add(len); }
        public void errorOccurred(int code, int extended, String text) {}
        public void statusUpdateOccurred(int status) {}
      });
      d.claim(0);
      d.enable();
      byte[] beep = { 0x1b, 'b', 1, 1 };
      assertEquals(0, d.writeRead(beep, 0, beep.length, null, 0, 11, 1000)); // the 11 bytes after the ACK
      // The listener receives the 11 answer bytes in one inputAvailable call.
      assertEquals(Integer.valueOf(11), input.poll(1, TimeUnit.SECONDS));
      assertTrue(d.write(beep, 0, beep.length, 1000));
      try {
        d.writeRead(new byte[] { 0x1d, 'I', 'A' }, 0, 3, null, 0, 11, 1000); // unknown to the controller: NAK
        fail("writeRead refused");
      } catch (JposException e) {
        assertEquals(JPOS_E_FAILURE, e.getErrorCode());
      }
      // The command after the refused writeRead is acknowledged again.
      assertTrue(d.write(beep, 0, beep.length, 1000));
      d.release();
      // Claiming and enabling again after a release must work; the close in finally then runs
      // while enabled.
      d.claim(0);
      d.enable();
    } finally {
      d.close();
    }
    assertNoThreadLeft();
  }

  /** Status blocks: start byte found among others, split over reads, ACK/NAK not part of the tunnel's block. */
  @Test
  public void statusBlockParsing() {
    WNBeltTunnel t = new WNBeltTunnel(); // belt 1: byte 3 bit 0 motor on, bit 4 forward
    // The block's start byte comes after other bytes, and the block is completed only by the next
    // read.
    t.inputAvailable(new byte[] { 0x01, (byte) 0x80, 0x30, 0, (byte) 0xB0 }, 5);
    t.inputAvailable(new byte[] { 0x11, 0x06, 0, 0, 0 }, 5);
    assertEquals(BELT_MT_FORWARD, t.internalGetMotionStatus());
    t.inputAvailable(new byte[] { 0x70, 0, (byte) 0xB0, 0x01, 0, 0, 0 }, 7); // motor lock: status kept
    assertEquals(BELT_MT_FORWARD, t.internalGetMotionStatus());
    t.inputAvailable(new byte[] { 0x30, 0, (byte) 0xB0, 0x01, 0, 0, 0 }, 7);
    assertEquals(BELT_MT_BACKWARD, t.internalGetMotionStatus());
    WNBeltPortal p = new WNBeltPortal(); // belt 1: 16 bytes, byte 4 motor
    // 17 bytes: the ACK followed by a 16-byte block.
    byte[] asb = new byte[17];
    asb[0] = 0x06; // ACK before the block
    asb[1] = 0x30;
    asb[5] = 0x11;
    p.inputAvailable(asb, 17);
    assertEquals(BELT_MT_FORWARD, p.internalGetMotionStatus());
    asb[5] = 0x01;
    // Only the first 8 bytes of the block: the motion status stays forward.
    p.inputAvailable(Arrays.copyOfRange(asb, 1, 9), 8);
    assertEquals(BELT_MT_FORWARD, p.internalGetMotionStatus());
    // The remaining 8 bytes complete the block, whose motor byte now gives backward.
    p.inputAvailable(Arrays.copyOfRange(asb, 9, 17), 8);
    assertEquals(BELT_MT_BACKWARD, p.internalGetMotionStatus());
  }
}

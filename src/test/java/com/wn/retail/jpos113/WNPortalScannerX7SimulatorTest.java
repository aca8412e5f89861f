/*
 * Presses ACOX7LanSimulator's Swing controls as its user would and checks the exact sequence of
 * events the service then raises. Setup starts the simulator on a free port, points the
 * service.PortalLAN entry at that port, and locates the controls in the simulator's window. The
 * tests run in name order and share one scanner and one event queue, which the first test needing
 * them creates lazily. Any event a test leaves unread is therefore seen by the next test.
 */
package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.PortalX7Peer.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import com.wn.retail.sim.ACOX7LanSimulator;

import jpos.JposConst;
import jpos.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The portal scanner through jpos.Scanner and the loader against the simulator (needs a display). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WNPortalScannerX7SimulatorTest {

  static JComboBox<?> eventType;
  static JComboBox<?> count;
  static JButton send;
  static JButton loop;
  static Scanner scanner;
  static BlockingQueue<String> events;

  @BeforeClass
  public static void startSimulator() throws Exception {
    int port;
    // Binding port 0 makes the system choose a free port; the probe socket is closed again so the
    // simulator can bind that port.
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    ACOX7LanSimulator.main(new String[] { "" + port });
    // Must precede every open, so the service connects to the simulator and not to the configured
    // port.
    PortalX7Peer.setProp("service.PortalLAN", "port", "" + port);
    // Relies on the simulator's window being the last frame created in this JVM.
    Frame[] frames = Frame.getFrames();
    findControls(frames[frames.length - 1]);
  }

  /**
   * Recursive walk of the component tree: combo boxes are told apart by item count (9 for the
   * message type, 5 for the loop count), buttons by label text; a control that matches nothing
   * stays null, so a later use of it throws NullPointerException.
   */
  static void findControls(Component c) {
    if (c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() == 9)
      eventType = (JComboBox<?>) c;
    if (c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() == 5)
      count = (JComboBox<?>) c;
    if (c instanceof JButton && "send message".equals(((JButton) c).getText()))
      send = (JButton) c;
    if (c instanceof JButton && "Start send message in a loop".equals(((JButton) c).getText()))
      loop = (JButton) c;
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents())
        findControls(child);
  }

  /** Sends the simulator's message of the given index, as its user does. */
  static void sendEvent(final int index) throws Exception {
    // invokeAndWait runs the selection and click on the event dispatch thread and returns only
    // after the click handler has finished, so the message has left before the test waits for
    // events.
    SwingUtilities.invokeAndWait(() -> {
      eventType.setSelectedIndex(index);
      send.doClick();
    });
  }

  /**
   * The recorder is attached before open so no event is lost; later calls return at once and keep
   * the enabled state left by earlier tests.
   */
  static void openEnabled() throws Exception {
    if (scanner != null)
      return;
    scanner = new Scanner();
    events = PortalX7Peer.record(scanner);
    scanner.open("PortalScanner");
    scanner.claim(1000);
    scanner.setDeviceEnabled(true);
    scanner.setDecodeData(true);
    scanner.setDataEventEnabled(true);
  }

  @AfterClass
  public static void close() throws Exception {
    if (scanner != null)
      scanner.close();
  }

  @Test
  public void a_openClaimEnableDisableReleaseClose() throws Exception {
    Scanner s = new Scanner();
    s.open("PortalScanner");
    s.claim(1000);
    s.setDeviceEnabled(true);
    assertTrue(s.getDeviceEnabled());
    assertEquals(JposConst.JPOS_S_IDLE, s.getState());
    s.setDeviceEnabled(false);
    s.release();
    assertFalse(s.getClaimed());
    s.close();
    assertEquals(JposConst.JPOS_S_CLOSED, s.getState());
    // java.util.Timer names its threads "Timer-" by default, so any such thread still alive 2 s
    // after close is a timer that outlived disable and close.
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().startsWith("Timer-")) {
        t.join(2000);
        assertFalse("the enable's timer outlives disable", t.isAlive());
      }
  }

  @Test
  public void b_itemsWithoutBarcodeOrPictureGiveErrorEvents() throws Exception {
    openEnabled();
    // Message index 1 gives a data event followed by error 91, while index 3 gives no data and
    // error 92; the 81/82 events frame both items.
    sendEvent(1);
    assertEquals("dio 81", next(events));
    assertEquals("data 110 Code128", next(events));
    assertEquals("error 106/91", next(events));
    assertEquals("dio 82", next(events));
    sendEvent(3);
    assertEquals("dio 81", next(events));
    assertEquals("dio 83", next(events));
    assertEquals("error 106/92", next(events));
    assertEquals("dio 82", next(events));
  }

  @Test
  public void c_itemGivesDataEventFramedByDirectIOEvents() throws Exception {
    openEnabled();
    sendEvent(0);
    assertEquals("dio 81", next(events));
    assertEquals("data 110 Code128", next(events));
    assertEquals("KCode128", new String(scanner.getScanData()));
    assertEquals("dio 83", next(events));
    assertEquals("dio 82", next(events));
    Object[] files = new Object[1];
    // directIO 1 puts an array of picture paths into files[0]; the first picture must equal
    // ueyePicture.jpg in the working directory byte for byte.
    scanner.directIO(1, new int[2], files);
    assertArrayEquals(Files.readAllBytes(Paths.get("ueyePicture.jpg")),
        Files.readAllBytes(Paths.get(((String[]) files[0])[0])));
  }

  @Test
  public void d_typedLoopCountSendsThatManyFaultEvents() throws Exception {
    openEnabled();
    final BlockingQueue<String> faults = new LinkedBlockingQueue<String>();
    scanner.addDirectIOListener(e -> faults.add(e.getEventNumber() + " " + Arrays.toString((Object[]) e.getObject())));
    // invokeLater returns at once, so the test thread starts polling while the simulator is still
    // sending in its loop.
    SwingUtilities.invokeLater(() -> {
      eventType.setSelectedIndex(6);
      count.setSelectedItem("3");
      loop.doClick();
    });
    // Each fault must come within 15 s; the final null poll shows the loop stopped after exactly
    // three events.
    for (int i = 0; i < 3; i++)
      assertEquals("508 [4, 0103, Fault]", faults.poll(15, TimeUnit.SECONDS));
    assertNull(faults.poll(1, TimeUnit.SECONDS));
  }
}

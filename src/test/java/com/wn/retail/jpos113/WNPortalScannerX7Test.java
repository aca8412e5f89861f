/*
 * Covers replies that only a scripted peer can give: item messages with chosen ids, label choices,
 * fault frames, health text and dropped connections. Setup writes the peer's port, a temporary
 * picture directory, picture deletion and a short connect timeout into the loader's entries, opens
 * and enables once, and checks the HE, HX, EN command order. The tests run in name order over one
 * shared control and event queue. Test f drops the connection, and g closes the peer's server for
 * good, so the tests cannot be reordered.
 */
package com.wn.retail.jpos113;

import static com.wn.retail.jpos113.PortalX7Peer.bytes;
import static com.wn.retail.jpos113.PortalX7Peer.int32;
import static com.wn.retail.jpos113.PortalX7Peer.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;
import jpos.ScannerConst;
import jpos.events.DirectIOListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Portal scanner operations that need answers the simulator can't give, run through jpos.Scanner
 * and the loader against a peer playing the portal.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WNPortalScannerX7Test {

  static PortalX7Peer peer;
  static Scanner scanner = new Scanner();
  /**
   * Created at class load, before open runs in setup, so the online status event raised by enable
   * is recorded.
   */
  static BlockingQueue<String> events = PortalX7Peer.record(scanner);
  static File pictures;

  @BeforeClass
  public static void openAndEnable() throws Exception {
    peer = new PortalX7Peer();
    pictures = Files.createTempDirectory("x7pictures").toFile();
    PortalX7Peer.setProp("service.PortalLAN", "port", "" + peer.port());
    PortalX7Peer.setProp("PortalScanner", "itemDirectory", pictures.getPath());
    PortalX7Peer.setProp("PortalScanner", "deleteFile", "true");
    PortalX7Peer.setProp("service.PortalLAN", "connectTimeout", "5000");
    scanner.open("PortalScanner");
    scanner.claim(1000);
    // PowerNotify can only be set while the device is disabled, so it must come before
    // setDeviceEnabled; without it no status events would be raised.
    scanner.setPowerNotify(JposConst.JPOS_PN_ENABLED);
    scanner.setDeviceEnabled(true);
    scanner.setDecodeData(true);
    scanner.setDataEventEnabled(true);
    assertEquals("status " + JposConst.JPOS_PS_ONLINE, next(events));
    assertEquals("HE", peer.nextCommand());
    assertEquals("HX", peer.nextCommand());
    assertEquals("EN", peer.nextCommand());
  }

  @AfterClass
  public static void close() throws Exception {
    scanner.close();
    // Puts back the values the shared registry held before, so later tests in the same JVM see the
    // usual directory, deletion and timeout.
    PortalX7Peer.setProp("PortalScanner", "itemDirectory", "/tmp");
    PortalX7Peer.setProp("PortalScanner", "deleteFile", "false");
    PortalX7Peer.setProp("service.PortalLAN", "connectTimeout", "60000");
    peer.server.close();
  }

  @Test
  public void a_itemGivesAimLabelPictureAndAddOnData() throws Exception {
    final List<Object> atPicture = new ArrayList<Object>();
    // Reads picture, add-on and id numbers inside event 83, before the item ends and deleteFile
    // removes the picture; any JposException is stored as text so the failure shows in the asserts
    // and is not lost on the event thread.
    DirectIOListener atEvent83 = e -> {
      if (e.getEventNumber() != 83)
        return;
      try {
        int[] count = new int[2];
        Object[] files = new Object[1];
        scanner.directIO(1, count, files);
        String name = ((String[]) files[0])[0];
        atPicture.add(count[0] + " " + new File(name).exists());
        atPicture.add(name);
        Object[] addOn = new Object[3];
        scanner.directIO(3, new int[1], addOn);
        atPicture.add(addOn[0]);
        Object[] numbers = new Object[2];
        scanner.directIO(4, null, numbers);
        atPicture.add(numbers[0] + "/" + numbers[1]);
      } catch (JposException ex) {
        atPicture.add(ex.toString());
      }
    };
    scanner.addDirectIOListener(atEvent83);
    // The item message announces one barcode, one label and one picture for item 7; the following
    // messages carry item 7 and image 70, which directIO 4 reports as "7/70".
    peer.send('I', int32(7), bytes('B', 1, 'L', 1, 'P', 1));
    // The label arrives with the three-character prefix ]E0, and the data event carries it without
    // that prefix, typed EAN13.
    peer.send('B', int32(7), int32(70), bytes(1, 0, 0, 16), "]E04006381333931".getBytes());
    // The add-on bytes 0x01,0x2C and 0x00,0x0A, read big-endian, become the values 300 and 10 at
    // the end of the array asserted below.
    peer.send('L', int32(7), int32(70), bytes(3, 0, 4, 0x01, 0x2C, 0x00, 0x0A));
    peer.send('P', int32(70), bytes(1, 2), "jpeg".getBytes());

    assertEquals("dio 81", next(events));
    assertEquals("data " + ScannerConst.SCAN_SDT_EAN13 + " 4006381333931", next(events));
    assertEquals("dio 84", next(events));
    assertEquals("dio 83", next(events));
    assertEquals("dio 82", next(events));
    assertEquals("1 true", atPicture.get(0));
    assertArrayEquals(new int[] { 1, 3, 2, 300, 10 }, (int[]) atPicture.get(2));
    assertEquals("7/70", atPicture.get(3));
    File picture = new File((String) atPicture.get(1));
    // Deletion follows delivery of the item's end, so the test polls for up to 2 s, 20 times 100
    // ms.
    for (int i = 0; i < 20 && picture.exists(); i++)
      Thread.sleep(100);
    assertFalse("picture deleted after the item", picture.exists());
    scanner.removeDirectIOListener(atEvent83);
  }

  @Test
  public void b_labelChoicesAndItemWithoutPicture() throws Exception {
    peer.send('I', int32(8), bytes('O', 1));
    // Each choice is a byte, a fixed 2, a two-byte text length (14 and 9), then the text; directIO
    // 2 returns the first byte as hex text in front of the label, so 100 becomes "64" and 50
    // becomes "32".
    peer.send('O', int32(8), int32(80), bytes(2, 100, 2, 0, 14), "A4006381333931".getBytes(),
        bytes(50, 2, 0, 9), "B96385074".getBytes());
    assertEquals("dio 81", next(events));
    assertEquals("error 106/93", next(events));
    assertEquals("error 106/91", next(events));
    assertEquals("dio 82", next(events));
    int[] count = new int[1];
    Object[] labels = new Object[10];
    scanner.directIO(2, count, labels);
    assertEquals(2, count[0]);
    assertEquals("64A4006381333931", new String((byte[]) labels[0]));
    assertEquals("32B96385074", new String((byte[]) labels[1]));
  }

  @Test
  public void bb_picturesAndLabelsOverTheCallLimitStayForTheNextCall() throws Exception {
    peer.send('I', int32(9), bytes('O', 1, 'P', 6));
    ByteArrayOutputStream choices = new ByteArrayOutputStream();
    choices.write(11);
    for (int i = 0; i < 11; i++)
      choices.write(bytes(100, 2, 0, 14, 'A', '4', '0', '0', '6', '3', '8', '1', '3', '3', '3', '9', '3', '1'));
    peer.send('O', int32(9), int32(90), choices.toByteArray());
    for (int i = 0; i < 6; i++)
      peer.send('P', int32(90), bytes(1, 2), "jpeg".getBytes());
    // Drains everything up to the item's 82; a null from next means an event did not arrive in
    // time and fails the test.
    for (String e = next(events); !"dio 82".equals(e); e = next(events))
      assertTrue(e != null);
    int[] count = new int[2];
    // With 6 pictures and 11 labels held, one call returns at most 5 pictures and 10 labels; the
    // remainder, 1 and 1, comes with the next call.
    scanner.directIO(1, count, new Object[1]);
    assertEquals(5, count[0]);
    scanner.directIO(1, count, new Object[1]);
    assertEquals(1, count[0]);
    scanner.directIO(2, count, new Object[10]);
    assertEquals(10, count[0]);
    scanner.directIO(2, count, new Object[10]);
    assertEquals(1, count[0]);
  }

  @Test
  public void c_directIOCommandsReachThePortal() throws Exception {
    peer.commands.clear();
    // Codes 22 and 6 with argument 0 both send SL 14, while code 6 with argument 1 sends EN.
    scanner.directIO(22, new int[] { 0 }, null);
    assertEquals("SL 14", peer.nextCommand());
    scanner.directIO(6, new int[] { 0 }, null);
    assertEquals("SL 14", peer.nextCommand());
    scanner.directIO(6, new int[] { 1 }, null);
    assertEquals("EN", peer.nextCommand());
    scanner.directIO(11, null, null);
    scanner.directIO(12, null, null);
    scanner.directIO(13, null, null);
    assertEquals("RS RT SD", peer.nextCommand() + " " + peer.nextCommand() + " " + peer.nextCommand());
    scanner.directIO(14, null, new Object[] { "1", "2", "B", "12" });
    // The expected frame has "B" as byte 42, the numbers as four-byte values 1 and 2, and "12" as
    // a two-byte length 00 02 followed by its characters.
    assertEquals("SI 00 00 00 00 42 00 00 00 01 00 00 00 02 00 02 31 32", peer.nextCommand());
    scanner.directIO(23, new int[] { 3 }, null);
    assertEquals("PS 03 FF", peer.nextCommand());
    Object[] text = new Object[1];
    scanner.directIO(18, null, text);
    assertEquals("items=42", text[0]);
    scanner.directIO(19, null, text);
    assertEquals("X7 portal 1.0", text[0]);
    scanner.directIO(24, null, text);
    assertEquals("<health><state>R</state></health>", text[0]);
    Object[] list = new Object[2];
    // Code 999 returns parallel arrays, supported codes in list[0] and their descriptions in
    // list[1].
    scanner.directIO(999, null, list);
    assertEquals(((int[]) list[0]).length, ((String[]) list[1]).length);
    assertEquals("read item picture", ((String[]) list[1])[1]);
  }

  @Test
  public void d_checkHealthInternalGivesPortalState() throws Exception {
    scanner.checkHealth(JposConst.JPOS_CH_INTERNAL);
    assertEquals("SystemState=R ;CamState=R;MissedCam=1 of 24 EntrySide=R(RRRRRRRF);"
        + "ExitSide=R(RRRRRRRR);BottomScan=R(RRRRRRRR)", scanner.getCheckHealthText());
    peer.health = "EA R(RRRRRRRR) XA I(RRRRFFRR) BB R(RRRRRRRR) PC R SYS I;";
    scanner.checkHealth(JposConst.JPOS_CH_INTERNAL);
    assertEquals("SystemState=I ;CamState=R;MissedCam=2 of 24 EntrySide=R(RRRRRRRR);"
        + "ExitSide=I(RRRRFFRR);BottomScan=R(RRRRRRRR)", scanner.getCheckHealthText());
    try {
      scanner.checkHealth(JposConst.JPOS_CH_EXTERNAL);
      fail();
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }

  /**
   * Payload layout: a type byte, a zero byte, one byte of text length, then the text; the length
   * cast keeps only the low 8 bits, so texts longer than 255 bytes are misdescribed.
   */
  static byte[] fault(int type, String number, String detail) {
    byte[] text = (number + " " + detail).getBytes();
    byte[] b = new byte[3 + text.length];
    b[0] = (byte) type;
    b[2] = (byte) (text.length);
    System.arraycopy(text, 0, b, 3, text.length);
    return b;
  }

  @Test
  public void e_faultsBecomeDirectIOEvents() throws Exception {
    peer.send('F', fault(0, "0103", "fatal"));
    peer.send('F', fault(1, "0301", "severe"));
    peer.send('F', fault(2, "0104", "warning"));
    peer.send('F', fault(3, "0411", "info"));
    peer.send('F', fault(1, "0100", "cam 13"));
    peer.send('F', fault(4, "0102", "cam 13"));
    // Types 0 to 3 give 508, 504, 514 and 520, but type 1 gives 504 for 0301 and 501 for 0100, so
    // the event number depends on more than the type byte.
    for (String n : new String[] { "508", "504", "514", "520", "501", "501" })
      assertEquals("dio " + n, next(events));
  }

  @Test
  public void f_reconnectsAfterThePortalDrops() throws Exception {
    // After the drop the service reports error 97, reconnects and reports power online; enabling
    // again sends EN and reports online status.
    peer.drop();
    assertEquals("error " + JposConst.JPOS_E_NOHARDWARE + "/97", next(events));
    assertEquals("status " + JposConst.JPOS_SUE_POWER_ONLINE, next(events));
    peer.commands.clear();
    scanner.setDeviceEnabled(true);
    assertTrue(scanner.getDeviceEnabled());
    assertEquals("EN", peer.nextCommand());
    assertEquals("status " + JposConst.JPOS_PS_ONLINE, next(events));
  }

  @Test
  public void g_disableAndReleaseWhileThePortalIsDown() throws Exception {
    // Closing the server first means no reconnect can succeed, so disable and release are checked
    // while the portal stays unreachable.
    peer.server.close();
    peer.drop();
    assertEquals("error " + JposConst.JPOS_E_NOHARDWARE + "/97", next(events));
    scanner.setDeviceEnabled(false);
    scanner.release();
    assertFalse(scanner.getClaimed());
  }

  @Test
  public void h_failedEnableLeavesNoTimerRunningAfterClose() throws Exception {
    // Opening and closing a server socket yields a port with nothing listening, so the connection
    // made by enable is refused.
    ServerSocket unused = new ServerSocket(0);
    unused.close();
    PortalX7Peer.setProp("service.PortalLAN", "port", "" + unused.getLocalPort());
    Scanner refused = new Scanner();
    refused.open("PortalScanner");
    // Restored right after open; the refused enable shows the port value is taken at open, not at
    // claim or enable.
    PortalX7Peer.setProp("service.PortalLAN", "port", "" + peer.port());
    refused.claim(1000);
    // Only Timer threads created after this snapshot are checked, so the shared scanner's own
    // timers are ignored.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    try {
      refused.setDeviceEnabled(true);
      fail();
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_FAILURE, e.getErrorCode());
    }
    refused.close();
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (!before.contains(t) && t.getName().startsWith("Timer-")) {
        t.join(2000);
        assertFalse(t.getName() + " still alive", t.isAlive());
      }
  }
}

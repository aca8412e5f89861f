package com.wn.retail.jpos113;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The scanner tunnel X6 through jpos.Scanner against the stand-ins of its native libraries
 * (stubs/native; java.library.path must name the built libraries): the barcode reader reads
 * packets from target/tunnel/bcr, the camera takes a picture for each line of target/tunnel/cam.
 * For X5 the SPS stand-in (SpsStandInProcess) runs on the pty of service.SPS; its status blocks end the items.
 */
public class WNScannerTunnelTest {

  static final Path DIR = Paths.get("target/tunnel"), BCR = DIR.resolve("bcr"), CAM = DIR.resolve("cam");

  final Scanner scanner = new Scanner();
  final List<String> events = new ArrayList<String>();
  final List<Path> pictures = new ArrayList<Path>();

  @Before
  public void openClaimEnable() throws Exception {
    Files.createDirectories(DIR.resolve("img"));
    for (Path p : Arrays.asList(BCR, CAM, Paths.get(BCR + ".out")))
      Files.deleteIfExists(p);
    scanner.addDataListener(e -> {
      record("D " + get(() -> scanner.getScanDataType()) + " " + new String((byte[]) get(() -> scanner.getScanDataLabel())));
      get(() -> { scanner.setDataEventEnabled(true); return null; });
    });
    scanner.addErrorListener(e -> {
      record("E " + e.getErrorCodeExtended());
      get(() -> { scanner.setDataEventEnabled(true); return null; });
    });
    scanner.addDirectIOListener(e -> {
      if (e.getEventNumber() != 83) { record("" + e.getEventNumber()); return; }
      int[] data = new int[2];
      Object[] files = new Object[1], numbers = new Object[2];
      get(() -> { scanner.directIO(1, data, files); scanner.directIO(4, new int[1], numbers); return null; });
      Path picture = Paths.get(((String[]) files[0])[0]);
      pictures.add(picture);
      record("83 " + data[0] + " " + (Files.exists(picture) && picture.toString().endsWith("-" + numbers[0] + ".pgm")));
    });
    scanner.open("TunnelScanner");
    scanner.claim(1000);
    scanner.setDeviceEnabled(true);
    scanner.setDecodeData(true);
    scanner.setDataEventEnabled(true);
  }

  @After
  public void close() {
    try { scanner.close(); } catch (JposException e) { }
  }

  interface Call { Object call() throws JposException; }

  static Object get(Call c) {
    try { return c.call(); } catch (JposException e) { throw new RuntimeException(e); }
  }

  void record(String s) {
    synchronized (events) { events.add(s); events.notifyAll(); }
  }

  /** the events recorded once the n-th DirectIOEvent 82 (item end) has come, at most 5 s */
  List<String> itemsEnded(int n) throws InterruptedException {
    synchronized (events) {
      long end = System.currentTimeMillis() + 5000;
      while (events.stream().filter("82"::equals).count() < n && System.currentTimeMillis() < end)
        events.wait(100);
      return new ArrayList<String>(events);
    }
  }

  static void feed(Path feed, String... lines) throws Exception {
    Files.write(feed, Arrays.asList(lines), StandardOpenOption.APPEND);
  }

  /** a picture for the next item: the camera line, then the reader's capture packet */
  static void picture() throws Exception {
    int shots = DIR.resolve("img").toFile().list().length;
    feed(CAM, "w=8 h=4");
    for (int i = 0; i < 50 && DIR.resolve("img").toFile().list().length == shots; i++)
      Thread.sleep(20);
    Thread.sleep(100);
    feed(BCR, "status=128");
  }

  /** waits at most 5 s for the event */
  void await(String event) throws InterruptedException {
    synchronized (events) {
      for (int i = 0; i < 50 && !events.contains(event); i++)
        events.wait(100);
    }
  }

  static List<String> written() throws Exception {
    return Files.readAllLines(Paths.get(BCR + ".out"));
  }

  @Test
  public void openClaimEnableDisableReleaseClose() throws Exception {
    assertEquals(JposConst.JPOS_S_IDLE, scanner.getState());
    assertTrue(scanner.getClaimed() && scanner.getDeviceEnabled());
    scanner.setDeviceEnabled(false);
    scanner.setDeviceEnabled(true);
    scanner.release();
    scanner.close();
    assertEquals(JposConst.JPOS_S_CLOSED, scanner.getState());
    // the illumination is switched on by the first enable and off by release
    assertEquals(Arrays.asList("ILLUM-ON", "ILLUM-OFF"), written());
    // the native devices were closed: they open again
    scanner.open("TunnelScanner");
    scanner.claim(1000);
    scanner.setDeviceEnabled(true);
    assertEquals("ILLUM-ON", written().get(2));
  }

  @Test
  public void labelsBecomeDataEventsFramedByDirectIOEventsWithPicture() throws Exception {
    picture();
    feed(BCR, "A4006381333931 A0012345678905");
    assertEquals(Arrays.asList("81", "D 104 4006381333931", "D 101 0012345678905", "83 1 true", "82"), itemsEnded(1));
    // the item's picture is deleted once its end has been delivered
    for (int i = 0; i < 50 && Files.exists(pictures.get(0)); i++)
      Thread.sleep(20);
    assertFalse(Files.exists(pictures.get(0)));
  }

  @Test
  public void twoDimensionalLabelOfMoreThan100BytesBecomesOneDataEvent() throws Exception {
    String label = "0123456789".repeat(15);
    picture();
    feed(BCR, "R" + label);
    assertEquals(Arrays.asList("81", "D 203 " + label, "83 1 true", "82"), itemsEnded(1));
  }

  @Test
  public void errorEventsForNoPictureNoBarcodeTooManyLabels() throws Exception {
    feed(BCR, "A4006381333931");
    itemsEnded(1);
    picture();
    feed(BCR, "ext=2");
    picture();
    feed(BCR, "ext=16 A4006381333931 B12345670");
    assertEquals(Arrays.asList("81", "D 104 4006381333931", "E 91", "82", "81", "E 92", "83 1 true", "82",
        "81", "D 104 4006381333931", "D 103 12345670", "E 96", "83 1 true", "82"), itemsEnded(3));
  }

  @Test
  public void directIOClearInputCheckHealth() throws Exception {
    Object[] list = new Object[2];
    scanner.directIO(999, new int[1], list);
    assertTrue(Arrays.stream((int[]) list[0]).boxed().toList().containsAll(Arrays.asList(1, 2, 4, 6, 7)));
    int[] data = {-1};
    scanner.directIO(2, data, new Object[1]);
    assertArrayEquals(new int[] {0}, data);
    // good read indication 0 beep, 1 flash, 2 both; illumination 0 off
    for (int i = 0; i < 3; i++)
      scanner.directIO(7, new int[] {i}, new Object[1]);
    scanner.directIO(6, new int[] {0}, null);
    assertEquals(Arrays.asList("ILLUM-ON", "BEEP", "FLASH", "BEEP-FLASH", "ILLUM-OFF"), written());

    // clearInput drops the held input events and switches the illumination on again
    scanner.setDataEventEnabled(false);
    feed(BCR, "A4006381333931");
    assertEquals(Arrays.asList("81", "82"), itemsEnded(1));
    assertEquals(1, scanner.getDataCount());
    scanner.clearInput();
    assertEquals(0, scanner.getDataCount());
    scanner.setDataEventEnabled(true);
    Thread.sleep(200);
    assertEquals(Arrays.asList("81", "82"), itemsEnded(1));
    assertEquals("ILLUM-ON", written().get(written().size() - 1));

    scanner.checkHealth(JposConst.JPOS_CH_INTERNAL);
    assertTrue(scanner.getCheckHealthText().endsWith("successful"));
    try {
      scanner.checkHealth(JposConst.JPOS_CH_EXTERNAL);
      fail();
    } catch (JposException e) {
      assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
    }
  }

  @Test
  public void x5OpenClaimEnableItemDisableReleaseClose() throws Exception {
    scanner.close();
    SpsStandInProcess.TUNNEL.start();
    try {
      scanner.open("TunnelScannerX5");
      // the second round claims and enables again after a release while enabled
      for (int round = 0; round < 2; round++) {
        scanner.claim(1000);
        scanner.setDeviceEnabled(true);
        scanner.setDecodeData(true);
        scanner.setDataEventEnabled(true);
        synchronized (events) { events.clear(); }
        SpsStandInProcess.TUNNEL.control("barrier 2 off");
        feed(BCR, "A4006381333931");
        await("D 104 4006381333931");
        feed(CAM, "w=8 h=4");
        await("83 1 true");
        // the item leaves the tunnel: the status block reporting the interrupted barrier ends it (no timeout)
        long sent = System.currentTimeMillis();
        SpsStandInProcess.TUNNEL.control("barrier 2 on");
        assertEquals(Arrays.asList("81", "D 104 4006381333931", "83 1 true", "82"), itemsEnded(1));
        assertTrue(System.currentTimeMillis() - sent < 2000);
        scanner.setDeviceEnabled(false);
        scanner.setDeviceEnabled(true);
        assertTrue(scanner.getDeviceEnabled());
        scanner.release();
      }
      scanner.close();
      assertEquals(JposConst.JPOS_S_CLOSED, scanner.getState());
    } finally {
      SpsStandInProcess.TUNNEL.stop();
    }
  }
}

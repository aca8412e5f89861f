/*
 * Starts the simulator on a free port, then drives it over a socket and through its Swing
 * controls. The test checks the answer to a command and the item frame sent for a chosen event. It
 * then starts an event loop and checks that the loop neither blocks the window nor adds scroll-bar
 * listeners.
 */
package com.wn.retail.sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class SimulatorTest {

  @Test
  public void answersCommandsAndSendsTheChosenEvent() throws Exception {
    int port;
    // Binding port 0 yields a free port, and the probe is closed before the simulator binds it.
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    SimpleSimulatorMain.main(new String[] { String.valueOf(port) });

    Socket socket = null;
    // main may return before the simulator listens, so connecting is retried every 100 ms and
    // given up after the 52nd refusal.
    for (int i = 0; socket == null; i++) {
      try {
        socket = new Socket("127.0.0.1", port);
      } catch (java.net.ConnectException e) {
        if (i > 50)
          throw e;
        Thread.sleep(100);
      }
    }
    // a client that leaves within a frame header: the next one is served
    socket.getOutputStream().write('C');
    socket.close();
    socket = new Socket("127.0.0.1", port);
    // A missing answer fails the test after 5 s instead of hanging it.
    socket.setSoTimeout(5000);
    DataInputStream in = new DataInputStream(socket.getInputStream());
    OutputStream out = socket.getOutputStream();

    // Command 'C' has a two-byte payload "EN"; the expected answer is 'A' with the payload "OK".
    out.write(new byte[] { 'C', 0, 0, 0, 2, 'E', 'N' });
    byte[] answer = new byte[7];
    in.readFully(answer);
    assertArrayEquals(new byte[] { 'A', 0, 0, 0, 2, 'O', 'K' }, answer);

    final ACOX7LanSimulator sim = (ACOX7LanSimulator) PortalSimulatorBase.simInstance;
    // The controls are touched on the event thread, and invokeAndWait returns only after the click
    // handler has run.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        sim.cmbEvent.setSelectedIndex(0);
        sim.btnSendEvent.doClick();
      }
    });
    byte[] item = new byte[13];
    in.readFully(item);
    // Header 5 + payload 8: item id 0x00002fca, then 'B' 1 'P' 1; the B and P frames after it are
    // read by their length and discarded.
    assertArrayEquals(new byte[] { 'I', 0, 0, 0, 8, 0, 0, 0x2f, (byte) 0xca, 'B', 1, 'P', 1 }, item);
    assertEquals('B', in.readByte());
    in.readFully(new byte[in.readInt()]);
    assertEquals('P', in.readByte());
    in.readFully(new byte[in.readInt()]);

    final BoundedRangeModel bar = ((JScrollPane) sim.lstMessage.getParent().getParent()).getVerticalScrollBar().getModel();
    // The listener count is recorded so that starting the loop can be shown to add no listener to
    // the list's scroll bar.
    final int listeners = ((DefaultBoundedRangeModel) bar).getChangeListeners().length;
    long start = System.nanoTime();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        sim.addListItem("one more row");
        sim.cmbEvent.setSelectedIndex(8);
        sim.cmbCount.setSelectedIndex(0);
        sim.btnSendEventLoop.doClick();
      }
    });
    // The click must return within one second, so the loop's sends cannot run on the event thread.
    assertTrue("the loop holds the window", System.nanoTime() - start < 1000000000L);
    assertEquals(listeners, ((DefaultBoundedRangeModel) bar).getChangeListeners().length);
    for (int i = 0; i < 10; i++) {
      in.readFully(item);
      assertArrayEquals(new byte[] { 'I', 0, 0, 0, 8, 0, 0, 0x2f, (byte) 0xca, 'B', 0, 'P', 0 }, item);
    }
    socket.close();
  }
}

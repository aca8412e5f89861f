package com.wn.retail.sim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class SimulatorTest {

  @Test
  public void answersCommandsAndSendsTheChosenEvent() throws Exception {
    int port;
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    SimpleSimulatorMain.main(new String[] { String.valueOf(port) });

    Socket socket = null;
    for (int i = 0; socket == null; i++) {
      try {
        socket = new Socket("127.0.0.1", port);
      } catch (java.net.ConnectException e) {
        if (i > 50)
          throw e;
        Thread.sleep(100);
      }
    }
    socket.setSoTimeout(5000);
    DataInputStream in = new DataInputStream(socket.getInputStream());
    OutputStream out = socket.getOutputStream();

    out.write(new byte[] { 'C', 0, 0, 0, 2, 'E', 'N' });
    byte[] answer = new byte[7];
    in.readFully(answer);
    assertArrayEquals(new byte[] { 'A', 0, 0, 0, 2, 'O', 'K' }, answer);

    final ACOX7LanSimulator sim = (ACOX7LanSimulator) PortalSimulatorBase.simInstance;
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        sim.cmbEvent.setSelectedIndex(0);
        sim.btnSendEvent.doClick();
      }
    });
    byte[] item = new byte[13];
    in.readFully(item);
    assertArrayEquals(new byte[] { 'I', 0, 0, 0, 8, 0, 0, 0x2f, (byte) 0xca, 'B', 1, 'P', 1 }, item);
    assertEquals('B', in.readByte());
    socket.close();
  }
}

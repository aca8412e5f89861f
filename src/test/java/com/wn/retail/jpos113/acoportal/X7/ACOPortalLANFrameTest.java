/*
 * Writes raw frames from a local server socket into ACOPortalLAN and checks that each comes out as
 * one decoded message. A service entry in the loader's registry points the LAN at the socket, and
 * claim plus enable make it connect, which lets accept return. Each frame in the test is one type
 * byte, a four-byte big-endian length, then the payload. The listener queues only decoded
 * messages, and the test checks their order.
 */
package com.wn.retail.jpos113.acoportal.X7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.acoportal.X7.message.AcknowledgeMessage;
import com.wn.retail.jpos113.acoportal.X7.message.BaseMessage;
import com.wn.retail.jpos113.acoportal.X7.message.CheckConnectMessage;
import com.wn.retail.jpos113.acoportal.X7.message.ItemEventMessage;
import com.wn.retail.jpos113.acoportal.X7.message.LabelDataMessage;
import com.wn.retail.jpos113.dcal.ACOPortalLAN;
import com.wn.retail.jpos113.dcal.DCALX7EventListener;

import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

public class ACOPortalLANFrameTest {

  /**
   * A portal writes its frames in pieces cut inside the headers, one without payload and one too
   * long for the input buffer: each is read in step.
   */
  @Test(timeout = 30000)
  public void framesSplitAcrossReadsArriveWhole() throws Exception {
    final LinkedBlockingQueue<BaseMessage> received = new LinkedBlockingQueue<BaseMessage>();
    try (ServerSocket portal = new ServerSocket(0)) {
      SimpleEntry entry = new SimpleEntry("service.X7FrameTest", null);
      entry.addProperty("ipAddrScanner", "127.0.0.1");
      entry.addProperty("ipAddrHost", "127.0.0.1");
      entry.addProperty("port", String.valueOf(portal.getLocalPort()));
      JposServiceLoader.getManager().getEntryRegistry().addJposEntry("service.X7FrameTest", entry);

      ACOPortalLAN lan = new ACOPortalLAN("X7FrameTest", new OSServiceConfiguration("service.X7FrameTest"));
      lan.addEventListener(new DCALX7EventListener() {
        public void inputAvailable(BaseMessage msg) { received.add(msg); }
        public void inputAvailable(byte[] data, int len) {}
        public void errorOccurred(int code, int codeExtended, String message) {}
        public void statusUpdateOccurred(int status) {}
      });
      lan.claim();
      lan.enable();
      try (Socket peer = portal.accept()) {
        OutputStream out = peer.getOutputStream();
        // The first frame is split after its type byte and in the middle of its length, and its
        // last piece starts the next header; the 200 ms pause after each write makes each piece
        // arrive as a separate read.
        byte[][] pieces = { { 'A' }, { 0, 0 }, { 0, 2, 'O' },
            { 'K', 'K', 0, 0, 0, 0, 'I', 0, 0, 0, 6, 0, 0, 0x2f, (byte) 0xca, 'B', 1, 'B', 0, 0 },
            { 0, 13, 0, 0, 0x2f, (byte) 0xca, 0, 0, 0, 5, 1, 0, 0, 1, 'x' } };
        for (byte[] piece : pieces) {
          out.write(piece);
          out.flush();
          Thread.sleep(200);
        }
        BaseMessage ack = received.poll(5, TimeUnit.SECONDS);
        assertTrue(ack instanceof AcknowledgeMessage);
        assertEquals("OK", new String(ack.getMessage()));
        BaseMessage check = received.poll(5, TimeUnit.SECONDS);
        assertTrue(check instanceof CheckConnectMessage);
        // A 'K' frame with length 0 still produces a message, one without payload.
        assertEquals(0, check.getLength());
        BaseMessage item = received.poll(5, TimeUnit.SECONDS);
        assertTrue(item instanceof ItemEventMessage);
        // The item id comes from payload bytes 0x2f 0xca, big-endian: 47 × 256 + 202 = 12234.
        assertEquals(12234, item.getItemID());
        BaseMessage label = received.poll(5, TimeUnit.SECONDS);
        assertTrue(label instanceof LabelDataMessage);
        assertEquals(5, label.getImageID());
        // In the 13-byte 'B' payload, bytes 4 to 7 give image id 5; getMessage starts after those
        // ids, so 'x' sits at offset 3.
        assertEquals("x", new String(label.getMessage(), 3, 1));

        // a frame too long for the 1 MiB input buffer is cut; the frame behind it still arrives
        byte[] big = new byte[5 + 1048574 + 7];
        big[0] = 'S';
        // Together with the next two bytes, the length field reads 00 0f ff fe, that is 0x000ffffe
        // = 1048574.
        big[2] = 0x0f; // length 1048574
        big[3] = -1;
        big[4] = -2;
        System.arraycopy(new byte[] { 'A', 0, 0, 0, 2, 'N', 'O' }, 0, big, big.length - 7, 7);
        out.write(big);
        out.flush();
        // The message is cut to the buffer less the 5-byte header: 1048576 − 5 = 1048571 bytes.
        assertEquals(1048571, received.poll(5, TimeUnit.SECONDS).getLength());
        // The 7 bytes behind the oversized payload are still read as the next frame, "NO".
        assertEquals("NO", new String(received.poll(5, TimeUnit.SECONDS).getMessage()));
      }
      lan.close();
    }
  }
}

package com.wn.retail.jpos113;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposException;
import jpos.Scanner;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

/**
 * Plays the X7 portal for the tests where the simulator cannot send what a test needs: it answers
 * the health, identification and statistics commands with their texts and every other command
 * with "OK", records the commands, sends the frames a test gives and can drop the connection.
 */
class PortalX7Peer {

  volatile String health = "EA R(RRRRRRRF) XA R(RRRRRRRR) BB R(RRRRRRRR) PC R SYS R;";

  final ServerSocket server;
  final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
  private volatile Socket socket;

  PortalX7Peer() throws IOException {
    server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread("PortalX7Peer") {
      public void run() {
        while (!server.isClosed()) {
          try {
            serve(server.accept());
          } catch (IOException e) {
            // closed: accept the next connection
          }
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  private void serve(Socket s) throws IOException {
    socket = s;
    DataInputStream in = new DataInputStream(s.getInputStream());
    try {
      while (true) {
        in.readByte();
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        String code = new String(payload, 0, 2, "US-ASCII");
        StringBuilder cmd = new StringBuilder(code);
        for (int i = 2; i < payload.length; i++)
          cmd.append(String.format(" %02X", payload[i] & 0xff));
        commands.add(cmd.toString());
        if (code.equals("HE"))
          send('H', health.getBytes("US-ASCII"));
        else if (code.equals("HX"))
          send('X', "<health><state>R</state></health>".getBytes("US-ASCII"));
        else if (code.equals("ID"))
          send('D', "X7 portal 1.0".getBytes("US-ASCII"));
        else if (code.equals("ST"))
          send('S', "items=42".getBytes("US-ASCII"));
        else
          send('A', "OK".getBytes("US-ASCII"));
      }
    } finally {
      s.close();
    }
  }

  int port() {
    return server.getLocalPort();
  }

  /** Sends one frame: type, 4-byte big-endian length, the parts as payload. */
  synchronized void send(char type, byte[]... parts) throws IOException {
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    for (byte[] p : parts)
      payload.write(p);
    int n = payload.size();
    OutputStream out = socket.getOutputStream();
    out.write(new byte[] { (byte) type, (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
    payload.writeTo(out);
    out.flush();
  }

  void drop() throws IOException {
    socket.close();
  }

  String nextCommand() throws InterruptedException {
    return commands.poll(10, TimeUnit.SECONDS);
  }

  static byte[] int32(int v) {
    return new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v };
  }

  static byte[] bytes(int... v) {
    byte[] b = new byte[v.length];
    for (int i = 0; i < v.length; i++)
      b[i] = (byte) v[i];
    return b;
  }

  /** Sets a property of a JavaPOS registry entry (jpos.xml) for the following open(). */
  static void setProp(String entry, String name, String value) {
    JposEntry e = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(entry);
    if (e.hasPropertyWithName(name))
      e.modifyPropertyValue(name, value);
    else
      e.addProperty(name, value);
  }

  /**
   * Records the events of a scanner as text ("dio 81", "data 104 4006381333931", "error 106/92",
   * "status 2001") and enables data events again after each data event, as an application does.
   */
  static BlockingQueue<String> record(final Scanner scanner) {
    final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    scanner.addDataListener(e -> {
      try {
        events.add("data " + scanner.getScanDataType() + " " + new String(scanner.getScanDataLabel()));
        scanner.setDataEventEnabled(true);
      } catch (JposException ex) {
        events.add("data " + ex);
      }
    });
    scanner.addDirectIOListener(e -> events.add("dio " + e.getEventNumber()));
    scanner.addErrorListener(e -> events.add("error " + e.getErrorCode() + "/" + e.getErrorCodeExtended()));
    scanner.addStatusUpdateListener(e -> events.add("status " + e.getStatus()));
    return events;
  }

  static String next(BlockingQueue<String> events) throws InterruptedException {
    return events.poll(15, TimeUnit.SECONDS);
  }
}

package com.wn.retail.jpos113;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import com.wn.retail.sps.SpsStandIn;

/**
 * Starts the SPS stand-in (stubs: com.wn.retail.sps.SpsStandIn) through socat on the pty that jpos.xml's
 * service.SPS names (control file: that path + ".ctl"), as the README starts it, and changes its sensors through its control file.
 */
public class SpsStandInProcess {

  /** What the stand-in writes on stderr (its log), new with each start. */
  public static final File LOG = new File("target/sps-standin.log");
  private static String PTY, CONTROL;
  private static Process socat;
  private static FileLock lock; // one test run at a time on the pty

  public static synchronized void start() throws Exception {
    if (socat != null && socat.isAlive())
      return;
    PTY = new OSServiceConfiguration("service.SPS").getValue("port");
    CONTROL = PTY + ".ctl";
    if (lock == null)
      lock = FileChannel.open(new File(PTY + ".lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
    new File(PTY).delete();
    new File(CONTROL).delete();
    LOG.delete();
    LOG.getParentFile().mkdirs();
    String classes = new File(SpsStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    String java = System.getProperty("java.home") + "/bin/java -Dsps.control=" + CONTROL + " -cp " + classes + " "
        + SpsStandIn.class.getName();
    socat = new ProcessBuilder("socat", "pty,link=" + PTY + ",raw,echo=0", "EXEC:" + java).redirectOutput(ProcessBuilder.Redirect.INHERIT)
        .redirectError(ProcessBuilder.Redirect.appendTo(LOG)).start();
    for (int i = 0; i < 200 && !(new File(PTY).exists() && new File(CONTROL).exists()); i++)
      Thread.sleep(50);
    Thread.sleep(200);
  }

  public static synchronized void stop() throws Exception {
    if (socat != null) {
      socat.destroy();
      socat.waitFor();
      socat = null;
    }
    if (lock != null)
      lock.channel().close();
    lock = null;
  }

  /** Hands a control line to the stand-in, e.g. "barrier 1 on". */
  public static void control(String line) throws Exception {
    Files.write(new File(CONTROL).toPath(), (line + "\n").getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
  }
}

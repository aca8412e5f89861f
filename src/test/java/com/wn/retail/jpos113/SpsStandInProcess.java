package com.wn.retail.jpos113;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import com.wn.retail.sps.SpsStandIn;

/**
 * Starts the SPS stand-in (stubs: com.wn.retail.sps.SpsStandIn) for one controller family through socat on the pty
 * that its jpos.xml entry names (control file: that path + ".ctl"), as the README starts it, and changes its sensors
 * through its control file.
 */
public class SpsStandInProcess {

  /** The tunnel family's controller (service.SPS) and the portal family's (service.SPS_2). */
  public static final SpsStandInProcess TUNNEL = new SpsStandInProcess("service.SPS", "tunnel"),
      PORTAL = new SpsStandInProcess("service.SPS_2", "portal");

  /** What the stand-in writes on stderr (its log), new with each start. */
  public final File log;
  private final String service, family;
  private String pty, control;
  private Process socat;
  private FileLock lock; // one test run at a time on the pty

  private SpsStandInProcess(String service, String family) {
    this.service = service;
    this.family = family;
    log = new File("target/sps-" + family + ".log");
  }

  public synchronized void start() throws Exception {
    if (socat != null && socat.isAlive())
      return;
    pty = new OSServiceConfiguration(service).getValue("port");
    control = pty + ".ctl";
    if (lock == null)
      lock = FileChannel.open(new File(pty + ".lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
    new File(pty).delete();
    new File(control).delete();
    log.delete();
    log.getParentFile().mkdirs();
    String classes = new File(SpsStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    String java = System.getProperty("java.home") + "/bin/java -Dsps.control=" + control + " -cp " + classes + " "
        + SpsStandIn.class.getName() + " " + family;
    socat = new ProcessBuilder("socat", "pty,link=" + pty + ",raw,echo=0", "EXEC:" + java).redirectOutput(ProcessBuilder.Redirect.INHERIT)
        .redirectError(ProcessBuilder.Redirect.appendTo(log)).start();
    for (int i = 0; i < 200 && !(new File(pty).exists() && new File(control).exists()); i++)
      Thread.sleep(50);
    Thread.sleep(200);
  }

  public synchronized void stop() throws Exception {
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
  public void control(String line) throws Exception {
    Files.write(new File(control).toPath(), (line + "\n").getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
  }
}

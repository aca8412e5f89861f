package com.wn.retail.sps;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in of the belt controller ("SPS") that the services reach on a serial line. There are two
 * controller families, each on its own line; the first argument chooses the one this run serves:
 * "tunnel" (WNBeltTunnel and TunnelScannerX5 through dcal/ACO_SPS_CommDevice) or "portal"
 * (WNBeltPortal and the bagging area through dcal/ACO_SPS_2_CommDevice). It speaks the controller's
 * protocol on stdin/stdout; socat links it to a pty:
 * <pre>socat pty,link=/tmp/wn-sps,raw,echo=0 EXEC:"java -Dsps.control=/tmp/wn-sps.ctl -cp target/classes com.wn.retail.sps.SpsStandIn tunnel"</pre>
 * Each command is answered with ACK (NAK if unknown), then with the status block (ASB) reporting
 * busy while the command is carried out, then with one reporting ready; an ASB also follows each
 * change of a sensor. Commands without effect on the ASB (beep, sensor delay, statistics, scanner,
 * spot light) are logged on stderr. The user changes sensors by appending lines to
 * the control file named by -Dsps.control (e.g. {@code echo "barrier 2 on" >> /tmp/wn-sps.ctl}):
 * barrier BELT on|off (on = interrupted), flap 1-3 open|close, estop on|off, lock on|off, powerup,
 * separator on|off, proximity on|off, cover open|close, overheat BELT on|off, abort on|off (on =
 * each command is reported aborted, not busy, before ready); the bagging area's lines: see
 * baggingControl().
 * <p>
 * The tunnel family's ASB is 7 bytes (byte 3 motors, byte 2 flaps, separator, proximity and the
 * barriers of belts 1 and 2), the portal family's 16 bytes (byte 4 motors, byte 3 separator and
 * barriers, bytes 8-14 the bagging area).
 */
public class SpsStandIn {

	static final int ACK = 0x06, NAK = 0x15, ESC = 0x1b, GS = 0x1d;

	final boolean tunnel;                       // the family served: tunnel, else portal
	final InputStream in = System.in;
	final OutputStream out = new FileOutputStream(FileDescriptor.out);

	// controller state
	boolean powerUp, alive = true, motorLock, separator, proximity, cover, abort;
	int flaps;                                  // bits 0-2: flap 1, flap 2, door contact open
	final int[] motor = new int[5];             // per belt: bit 0 on, bit 1 forward, bits 5-7 speed
	final boolean[] barrier = new boolean[5];   // per belt: light barrier interrupted
	final boolean[] overheat = new boolean[5];
	int status;                                 // low bits 00 ready, 01 aborted, else busy

	SpsStandIn(boolean tunnel) {
		this.tunnel = tunnel;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1 || !args[0].matches("tunnel|portal")) {
			log("usage: SpsStandIn tunnel|portal");
			System.exit(2);
		}
		SpsStandIn sps = new SpsStandIn(args[0].equals("tunnel"));
		String control = System.getProperty("sps.control");
		if (control != null)
			sps.startControl(control);
		sps.serve();
	}

	/** Reads commands until the line closes. */
	void serve() throws IOException {
		int b;
		while ((b = in.read()) >= 0) {
			if (b == ESC || b == GS) {
				boolean known;
				synchronized (this) {
					known = command(b, in.read());
				}
				answer(known);
			}
			// SYN (watchdog) and stray bytes (e.g. the portal's trailing 0 of ESC m) need no answer
		}
	}

	/** Carries out one command, reading its parameters; false if unknown. */
	boolean command(int lead, int code) throws IOException {
		if (lead == ESC) {
			switch (code) {
			case 'm': int belt = in.read(), dir = in.read();       // ESC m belt speed|dir
				if ((belt & 0xC0) != 0) return bagging(belt, dir);
				if (belt < 1 || belt > 4) return false;
				motor[belt] = (alive && !motorLock) ? dir : dir & ~1;
				return true;
			case 'b': log("beep " + in.read() + " times, length " + in.read()); return true; // ESC b count length
			case 'd': log("clock sensor delay " + in.read() * 4); return true;              // ESC d delay/4
			case 'p': in.read(); powerUp = false; return true;                             // ESC p 0
			case 'L': log("spot " + in.read() + " led " + in.read() + " time " + in.read()); in.read(); return true; // ESC L spot led time 0
			}
		} else {
			switch (code) {
			case 'a': in.read(); return true; // GS a 1|0: ASBs on changes; sent always, as the portal belt never asks for them
			case 'm': log("statistics " + in.read()); return true; // GS m 1|0
			case 'B': log("scanner " + in.read()); return true;    // GS B n
			}
		}
		return false;
	}

	static void log(String s) {
		System.err.println("SpsStandIn: " + s);
	}

	void answer(boolean known) throws IOException {
		send(new byte[] { (byte) (known ? ACK : NAK) });
		if (!known)
			return;
		pause(20);
		status = abort ? 0x01 : 0x02; // aborted, else busy: carrying out the command
		sendASB();
		pause(30);
		status = 0x00; // ready for the next command
		sendASB();
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	synchronized void sendASB() throws IOException {
		send(asb());
	}

	synchronized void send(byte[] b) throws IOException {
		out.write(b);
		out.flush();
	}

	/** The status block of the family served, as its services read it. */
	synchronized byte[] asb() {
		byte[] a = new byte[tunnel ? 7 : 16];
		a[0] = (byte) (0x10 | (alive ? 0x20 : 0) | (powerUp ? 0x04 : 0) | (motorLock ? 0x40 : 0));
		a[2] = (byte) flaps;
		int motors = 0;
		boolean barrierFree = true;
		for (int belt = 1; belt <= 4; belt++) {
			if ((motor[belt] & 1) != 0)
				motors |= 1 << (belt - 1) | ((motor[belt] & 2) != 0 ? 1 << (belt + 3) : 0);
			if (tunnel && belt < 3 && !barrier[belt])
				a[2] |= 1 << (belt + 3);
			barrierFree &= !barrier[belt];
			if (overheat[belt])
				a[5] |= 1 << (belt - 1);
		}
		a[6] = (byte) status;
		if (tunnel) {
			a[2] |= (separator ? 0x08 : 0) | (proximity ? 0 : 0x80);
			a[3] = (byte) motors;
			return a;
		}
		a[3] = (byte) ((separator ? 0x08 : 0) | (barrierFree ? 0x10 : 0));
		a[4] = (byte) motors;
		a[14] = (byte) (cover ? 0x01 : 0);
		baggingASB(a);
		a[15] = (byte) status;
		return a;
	}

	/** Follows the control file: each new line changes a sensor, then an ASB reports it. */
	void startControl(String path) throws IOException {
		final RandomAccessFile f = new RandomAccessFile(path, "rw");
		f.setLength(0);
		Thread t = new Thread("sps-control") {
			public void run() {
				try {
					while (true) {
						String line = f.readLine();
						if (line == null) {
							Thread.sleep(50);
							continue;
						}
						boolean changed;
						synchronized (SpsStandIn.this) {
							changed = control(line.trim().split("\\s+"));
						}
						if (changed)
							sendASB();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	boolean control(String[] w) {
		boolean on = w.length > 1 && (w[w.length - 1].equals("on") || w[w.length - 1].equals("open"));
		switch (w[0]) {
		case "barrier": barrier[Integer.parseInt(w[1])] = on; return true;
		case "flap": int bit = 1 << (Integer.parseInt(w[1]) - 1);
			flaps = on ? flaps | bit : flaps & ~bit; return true;
		case "estop": alive = !on;
			if (on)
				for (int i = 1; i <= 4; i++) motor[i] &= ~1;
			return true;
		case "lock": motorLock = on; return true;
		case "powerup": powerUp = true; return true;
		case "separator": separator = on; return true;
		case "proximity": proximity = on; return true;
		case "cover": cover = on; return true;
		case "abort": abort = on; return true;
		case "overheat": overheat[Integer.parseInt(w[1])] = on; return true;
		}
		if (baggingControl(w))
			return true;
		log("unknown control line: " + String.join(" ", w));
		return false;
	}

	// ---- bagging area (WNBaggingArea): bagging belt motors 1-4, barrier selectors 1-4, bay sensors

	final boolean[] bagMotor = new boolean[5];    // bagging belt running
	final int[] bagRun = new int[5];              // counts runs, so that a timed stop only ends its own run
	final boolean[] bagHot = new boolean[5];      // motor overheated
	final boolean[] bagOccupied = new boolean[5]; // proximity sensor sees a bag
	final int[] bagCapacity = new int[5];         // 0-3 per bay
	final int[] barrierPos = new int[5];          // 0-2, 5 moving, 6 auto recover, 7 jammed
	final int[] barrierTarget = new int[5];
	final boolean[] barrierMotor = new boolean[5];
	boolean separatorStop, baggingStop, vfdOff;
	final java.util.Timer bagTimer = new java.util.Timer("sps-bagging", true);
	static final int BARRIER_TRAVEL_MS = 150;

	/**
	 * ESC m SEL SECONDS: SEL bits 7-6 01 = bagging belt motor, 10 = barrier selector; bits 5-4 belt 01 run /
	 * 00 stop, barrier 00 motor off / 01, 10, 11 position 0, 1, 2; bits 3-0 one bit per motor or barrier.
	 * SECONDS: run time of the belt (0 = until stopped), or the time a barrier may take before it counts as jammed.
	 */
	boolean bagging(int sel, final int seconds) {
		int kind = sel >> 6, function = (sel >> 4) & 3;
		if (kind == 3 || (kind == 1 && function > 1))
			return false;
		for (int n = 1; n <= 4; n++) {
			if ((sel & (1 << (n - 1))) == 0)
				continue;
			final int i = n;
			log((kind == 1 ? "bagging belt " + i + (function == 1 ? " run " + seconds + " s" : " stop")
					: "barrier " + i + (function == 0 ? " off" : " to position " + (function - 1))));
			if (kind == 1) {
				bagMotor[i] = function == 1 && alive && !motorLock;
				final int run = ++bagRun[i];
				if (bagMotor[i] && seconds > 0)
					later(seconds * 1000, new Runnable() { public void run() { if (bagRun[i] == run) bagMotor[i] = false; } });
			} else if (function == 0) {
				barrierMotor[i] = false;
			} else {
				barrierMotor[i] = true;
				barrierTarget[i] = function - 1;
				if (barrierPos[i] != 7 && barrierPos[i] != barrierTarget[i]) {
					barrierPos[i] = 5;
					later(BARRIER_TRAVEL_MS, new Runnable() { public void run() { if (barrierPos[i] == 5) barrierPos[i] = barrierTarget[i]; } });
				}
			}
		}
		return true;
	}

	/** Runs the change after the delay, then reports it with an ASB. */
	void later(long ms, final Runnable change) {
		bagTimer.schedule(new java.util.TimerTask() {
			public void run() {
				synchronized (SpsStandIn.this) {
					change.run();
				}
				try {
					sendASB();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, ms);
	}

	/** b8 motors running / overheated, b9 bay capacity, b11 bays free, b12-13 barrier positions, b14 switches. */
	void baggingASB(byte[] a) {
		for (int i = 1; i <= 4; i++) {
			a[8] |= (bagMotor[i] ? 1 << (i - 1) : 0) | (bagHot[i] ? 1 << (i + 3) : 0);
			a[9] |= bagCapacity[i] << (2 * (i - 1));
			a[11] |= bagOccupied[i] ? 0 : 1 << (i - 1);
		}
		a[12] = (byte) (barrierPos[1] | barrierPos[2] << 3);
		a[13] = (byte) (barrierPos[3] | barrierPos[4] << 3);
		a[14] |= (separatorStop ? 0 : 0x08) | (baggingStop ? 0 : 0x10) | (vfdOff ? 0 : 0x80);
	}

	/**
	 * bay N occupied|free, bay N capacity 0-3, bagmotor N hot|cool, barrierpos N 0-7 (e.g. 7 = jammed),
	 * separatorstop on|off, baggingstop on|off (emergency switches), vfd on|off.
	 */
	boolean baggingControl(String[] w) {
		String last = w[w.length - 1];
		switch (w[0]) {
		case "bay": int n = Integer.parseInt(w[1]);
			if (w[2].equals("capacity")) bagCapacity[n] = Integer.parseInt(last);
			else bagOccupied[n] = last.equals("occupied");
			return true;
		case "bagmotor": bagHot[Integer.parseInt(w[1])] = last.equals("hot"); return true;
		case "barrierpos": barrierPos[Integer.parseInt(w[1])] = Integer.parseInt(last); return true;
		case "vfd": vfdOff = last.equals("off"); return true;
		case "separatorstop": separatorStop = last.equals("on"); return true;
		case "baggingstop": baggingStop = last.equals("on"); return true;
		}
		return false;
	}
}

/*
 * Answers Tranz 330 terminals that dial in through a serial-port modem and forwards what each call
 * delivers. LineThread drives everything: it sets the modem up with setupModem, then reads modem
 * lines with readLine, answers RING with ATA and hands each CONNECT to call. call reads the
 * terminal's lines until END, queues the records as one HERE_IS_PUNCH, replies with the record
 * count and may send programming values found by serial and company number. The port and lineBuf
 * are used from LineThread; stopRunning closes the port.
 */
package zeyt.mw.terms.tranz;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import com.fazecast.jSerialComm.SerialPort;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.mw.TranzDevInfo;

/**
 * Device for Tranz 330 terminals that dial in through a modem on a serial port. LineThread sets the
 * modem up (at start and at RESTART_AT_TIMES), answers each call, queues the call's records as one
 * HERE_IS_PUNCH, and programs the terminal from its TranzDevInfo when TRANZ330_ALLOW_UPLOAD is set.
 */
public class Tranz330 implements MWDevice {

	/*
	 * CONFIG:
	 * TRANZ330_COM (the port as the OS names it), TRANZ330_MODEM_INIT, TRANZ330_MODEM_INIT_2,
	 * TRANZ330_ALLOW_UPLOAD ("1"/"0"), RESTART_AT_TIMES (HH:mm, comma-separated)
	 */

	protected MWDeviceInfo devInfo;

	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;

	protected SerialPort port = null;
	/**
	 * Holds the bytes of a line that no CR or LF has ended yet; it survives a timed-out readLine,
	 * so a line split across two reads is joined, not lost.
	 */
	protected StringBuffer lineBuf = new StringBuffer();

	protected LineThread lineThread = null;

	protected String logPrefix = "Tranz330";
	protected String threadName = "Tranz330";

	public Tranz330() {
	}

	/*
	 * MWDevice
	 */

	@Override
	public Object sendMessage(String messageType, String data) {
		// Every message type is only logged.
		log("Tranz330 Message received: " + messageType);
		return null;
	}

	@Override
	public MWDeviceInfo getDevInfo() {
		return devInfo;
	}

	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {

		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		// init returns true at once because the modem is set up on the thread; a port that will
		// not open shows only in the log, and the thread tries again.
		lineThread = new LineThread();
		lineThread.setName("LineThread-" + threadName + ": " + devInfo.getId());
		lineThread.start();

		return true;
	}

	/**
	 * (Re)opens the port, sends ATZ and the init strings, each to be answered OK within 5 s.
	 */
	protected void setupModem() throws IOException {
		// The old port is closed before it is opened again, at a restart time or after a failure,
		// so the same port is not held twice.
		if (port != null)
			port.closePort();
		port = SerialPort.getCommPort(devInfo.getValue("TRANZ330_COM", ""));
		port.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		// With a 100 ms semi-blocking timeout, readBytes returns 0 when nothing arrives, which
		// lets readLine check its deadline between bytes.
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
		if (!port.openPort())
			throw new IOException("Could not open " + port.getSystemPortPath());
		String[] cmds = { "ATZ", devInfo.getValue("TRANZ330_MODEM_INIT", ""), devInfo.getValue("TRANZ330_MODEM_INIT_2", "") };
		for (int i = 0; i < cmds.length; i++) {
			// Unset init strings are skipped, so only ATZ is sent when both are blank.
			if (MWUtils.isBlank(cmds[i]))
				continue;
			send(cmds[i]);
			// The 5 s covers every line after the command, and lines other than OK, such as an
			// echo of the command, are skipped; once the time is used up readLine gets a negative
			// wait and returns null at once.
			long end = System.currentTimeMillis() + 5000;
			String line;
			do {
				line = readLine(end - System.currentTimeMillis());
			} while (line != null && !line.equals("OK"));
			if (line == null)
				throw new IOException("No OK to " + cmds[i]);
		}
		log("Modem ready on " + port.getSystemPortPath());
	}

	/**
	 * One call, after CONNECT: SN=, CO=, the records and END from the terminal; ACK, the programming
	 * values and END to it.
	 */
	protected void call() throws IOException {
		// The device counts as connected as soon as CONNECT arrives, even if the call then fails.
		devInfo.setLastTimeConnectedToTerminal(System.currentTimeMillis());
		String serial = "", company = "", line;
		StringBuffer records = new StringBuffer();
		int count = 0;
		// Each line may take up to 60 s; silence ends the call with a null line, as NO CARRIER
		// does.
		while ((line = readLine(60000)) != null && !line.equals("END") && !line.equals("NO CARRIER")) {
			// SN= and CO= lines are not counted. Example: SN=123, CO=45, two record lines, END
			// gives serial "123", company "45", count 2.
			if (line.startsWith("SN="))
				serial = line.substring(3);
			else if (line.startsWith("CO="))
				company = line.substring(3);
			else {
				records.append(line).append('\n');
				count++;
			}
		}
		// On silence or NO CARRIER nothing is queued and no ACK is sent.
		if (!"END".equals(line)) {
			error("Call from " + serial + " ended before END");
			return;
		}
		// An empty call queues nothing but is still answered ACK 0.
		if (count > 0) {
			Message m = new Message(hpMW, "HERE_IS_PUNCH");
			m.addValue("TerminalId", devInfo.getId() + "");
			m.addValue("TZ", devInfo.getTimeZone());
			m.addValue("SerialNum", serial);
			m.addValue("Records", records.toString());
			hpMW.sendMessage(m);
		}
		send("ACK " + count);
		log("Call from " + serial + ": " + count + " records");

		// A company that is not a number becomes -1 for the lookup.
		TranzDevInfo info = hpMW.getTranzDevInfos().getTranzDevInfo(MWUtils.parseLong(company, -1), serial);
		if (devInfo.getValue("TRANZ330_ALLOW_UPLOAD", false) && info != null) {
			Map values = info.getValues();
			Iterator itr = values.keySet().iterator();
			while (itr.hasNext()) {
				String name = (String) itr.next();
				// Each value goes as name=hex string of its bytes.
				send(name + "=" + MWUtils.getHexString((byte[]) values.get(name)));
			}
			log("Programmed " + serial + " with " + values.size() + " values");
		}
		// After END, lines are read and dropped until NO CARRIER or 60 s of silence, so the
		// thread's loop starts again only once the call is over.
		send("END");
		while ((line = readLine(60000)) != null && !line.equals("NO CARRIER"));
	}

	protected void send(String line) throws IOException {
		// Every line sent ends with CR.
		byte[] b = (line + "\r").getBytes();
		if (port.writeBytes(b, b.length) != b.length)
			throw new IOException("Could not write to " + port.getSystemPortPath());
	}

	/**
	 * The next non-empty line (CR or LF ends it), or null after ms without one.
	 */
	protected String readLine(long ms) throws IOException {
		long end = System.currentTimeMillis() + ms;
		byte[] b = new byte[1];
		while (System.currentTimeMillis() < end) {
			int n = port.readBytes(b, 1);
			if (n < 0)
				throw new IOException("Could not read from " + port.getSystemPortPath());
			if (n == 0)
				continue;
			// Both CR and LF end a line and empty lines are skipped, so CRLF yields one line, not
			// one plus an empty one.
			if (b[0] != '\r' && b[0] != '\n')
				lineBuf.append((char) b[0]);
			else if (lineBuf.length() > 0) {
				String line = lineBuf.toString();
				lineBuf.setLength(0);
				return line;
			}
		}
		return null;
	}

	protected class LineThread extends Thread {

		protected boolean bRunning = true;

		public void stopRunning() {
			bRunning = false;
		}

		@Override
		public void run() {
			// Commas around the trimmed list make indexOf match whole entries only: "07:30, 19:00"
			// becomes ",07:30,19:00," and matches ",07:30,".
			String times = "," + devInfo.getValue("RESTART_AT_TIMES", "").replace(" ", "") + ",";
			String lastRestart = null;
			// When the next setup is due; 0 means at once.
			long setupAt = 0; // Long.MAX_VALUE while the modem is set up
			while (bRunning && !isInterrupted()) {
				try {
					String now = new SimpleDateFormat("HH:mm").format(new Date());
					// lastRestart keeps the same minute from starting a setup on every pass of the
					// loop during that minute.
					if (times.indexOf("," + now + ",") != -1 && !now.equals(lastRestart)) {
						lastRestart = now;
						setupAt = 0;
					}
					if (System.currentTimeMillis() >= setupAt) {
						// Set before setupModem, so a setup that succeeds leaves it at the
						// maximum, while a failure makes the catch schedule a retry.
						setupAt = Long.MAX_VALUE;
						setupModem();
					}
					// While a retry is pending, the port is not read.
					if (setupAt != Long.MAX_VALUE) {
						sleep(1000);
						continue;
					}
					String line = readLine(1000);
					if ("RING".equals(line))
						send("ATA");
					else if (line != null && line.startsWith("CONNECT"))
						call();
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					// Failures caused by stopRunning closing the port end the thread quietly.
					if (!bRunning)
						return;
					error("Modem line failed, set up again in a minute", e);
					setupAt = System.currentTimeMillis() + 60000;
				}
			}
		}
	}

	public void log(String msg) {
		mwLog.log(logPrefix + "-" + devInfo.getName(), msg);
	}

	public void error(String msg) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg);
	}

	public void error(String msg, Exception e) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg, e);
	}

	@Override
	public void stopRunning() {
		if (lineThread != null) {
			lineThread.stopRunning();
			lineThread.interrupt();
		}
		if (port != null)
			port.closePort();
	}
}

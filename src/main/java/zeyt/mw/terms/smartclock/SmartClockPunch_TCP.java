package zeyt.mw.terms.smartclock;

import java.net.InetSocketAddress;
import java.net.Socket;

import zeyt.mw.HandPunchMW;

/**
 * Link to a clock over TCP. connect() keeps the socket open between calls and opens a new one
 * only when there is none; disconnect() drops it, so the next call connects again.
 */
public class SmartClockPunch_TCP extends SmartClockPunch {

	/**
	 * Connect and read timeout. A clock that stops answering ends the exchange with an exception
	 * instead of holding the lock.
	 */
	protected static final int TIMEOUT_MS = 10000;

	protected String host;
	protected int port;
	protected volatile Socket socket = null;

	public SmartClockPunch_TCP(HandPunchMW hp, int rId, String name, String _host, int _port) {
		super(hp, rId, name);
		host = _host;
		port = _port;
	}

	public String getDevId() {
		return host + ":" + port;
	}

	public synchronized boolean connect() {
		if (socket != null)
			return true;
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
			s.setSoTimeout(TIMEOUT_MS);
			in = s.getInputStream();
			out = s.getOutputStream();
			socket = s;
			log("Connected to " + getDevId());
			return true;
		} catch (Exception e) {
			log("Could not connect to " + getDevId() + ": " + e);
			return false;
		}
	}

	/**
	 * Not synchronized: it also ends an exchange that waits on a read, whose next read then fails.
	 */
	public void disconnect() {
		Socket s = socket;
		socket = null;
		if (s == null)
			return;
		try {
			s.close();
		} catch (Exception e) {
			// already closed
		}
	}
}

package zeyt.mw.terms.funcs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import zeyt.mw.Base64;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.ProcessCmdThread;

/**
 * Device that keeps this computer's clock in line with a time server, either on demand through
 * "SYNC" or every check interval in CheckThread. The time comes from a URL answering epoch ms or
 * from an NTP server; within the max drift the clock is set with the set-date command of the
 * program setting SetDateCommand, past it the clock is left alone.
 */
public class LocalClockSynch implements MWDevice {

	/*
	 * CONFIG:
	 * prefix_CHECK_INTERVAL (min)
	 * prefix_TYPE (URL|NTP)
	 * prefix_TIME_SERVER_URL
	 * prefix_TIME_SERVER_NTP
	 * prefix_MAX_DRIFT (min)
	 */
	
	protected MWDeviceInfo devInfo;
	
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	protected CheckThread checkThread = null;

	protected String messageFullName = "Local Clock Synch";
	protected String prefix;
	protected String logPrefix = "LocalClockSynch";
	protected String threadName = "LocalClockSynch";
	
	public LocalClockSynch() {
		prefix = "LOCAL_CLOCK_SYNCH";
	}
	
	/*
	 * MWDevice
	 */
	
	@Override
	public Object sendMessage(String messageType, String data) {
		
		log(messageFullName + " Message received: " + messageType);
		
		try {
			
			// Any other message type is only logged. The method always returns null.
			if ("SYNC".equals(messageType)) {
				checkThread.checkNow();
			}
		
			log(messageFullName + " Message SENT: " + messageType);
			
		} catch (Exception e) {
			error("Could not send message: " + messageType, e);
		}
		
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
		
		// Start the thread
		checkThread = new CheckThread();
		checkThread.setName("CheckThread-" + threadName + ": " + devInfo.getId());
		checkThread.start();

		return true;
	}
	
	/**
	 * One pass: reads the time, sets the clock when the drift is within the limit, and records the
	 * contact on the device info.
	 */
	protected void synchronize() throws Exception {
		
		String type = devInfo.getValue(prefix + "_TYPE", "URL");
		long offset;
		if ("NTP".equals(type)) {
			offset = getOffsetFromNTP(devInfo.getValue(prefix + "_TIME_SERVER_NTP", ""));
		} else {
			offset = getOffsetFromURL(devInfo.getValue(prefix + "_TIME_SERVER_URL", ""));
		}
		
		long maxDrift = devInfo.getValue(prefix + "_MAX_DRIFT", 15);
		if (Math.abs(offset) > maxDrift * 60 * 1000) {
			error("Clock is off by " + (offset / 1000) + " s, more than the " + maxDrift + " min allowed: not corrected");
		} else {
			Date newTime = new Date(System.currentTimeMillis() + offset);
			String cmd = String.format(getSetDateCommand(), newTime);
			log("Clock is off by " + offset + " ms, setting it: " + cmd);
			
			ProcessCmdThread pcmd = new ProcessCmdThread(cmd);
			pcmd.start();
			pcmd.join(60 * 1000);
			pcmd.stopAll();
			if (!MWUtils.isBlank(pcmd.getResult())) {
				log("Set-date command: " + pcmd.getResult());
			}
		}
		
		devInfo.setLastTimeConnectedToTerminal(System.currentTimeMillis());
	}
	
	/**
	 * The operating system's set-date command, a String.format pattern given the new time.
	 */
	protected String getSetDateCommand() {
		String os = System.getProperty("os.name", "").toLowerCase();
		String def;
		if (os.startsWith("windows")) {
			def = "powershell -Command Set-Date -Date %1$tFT%1$tT";
		} else if (os.startsWith("mac")) {
			def = "date %1$tm%1$td%1$tH%1$tM%1$tY.%1$tS";
		} else {
			def = "date -s %1$tFT%1$tT";
		}
		return mwPrefs.getPref("SetDateCommand", def);
	}
	
	/**
	 * The time server's clock less this computer's, in ms; the URL answers epoch ms.
	 */
	protected long getOffsetFromURL(String url) throws IOException {
		URLConnection uConn = new URL(url).openConnection();
		if (mwPrefs.getProxyPort() > 0 && !MWUtils.isBlank(mwPrefs.getProxyServer())) {
			String encoded = Base64.byteArrayToBase64((mwPrefs.getProxyUser() + ":"
				+ mwPrefs.getProxyPassword()).getBytes());
			uConn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
		}
		
		long sent = System.currentTimeMillis();
		BufferedReader in = new BufferedReader(new InputStreamReader(uConn.getInputStream()));
		String line;
		try {
			line = in.readLine();
		} finally {
			in.close();
		}
		long received = System.currentTimeMillis();
		
		// The server read its clock about halfway through the request.
		return Long.parseLong(line.trim()) - (sent + received) / 2;
	}
	
	/**
	 * The NTP server's clock less this computer's, in ms.
	 */
	protected long getOffsetFromNTP(String host) throws IOException {
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(10 * 1000);
		try {
			client.open();
			TimeInfo info = client.getTime(InetAddress.getByName(host));
			info.computeDetails();
			if (info.getOffset() == null) {
				throw new IOException("No time from " + host);
			}
			return info.getOffset().longValue();
		} finally {
			client.close();
		}
	}
	
	protected class CheckThread extends Thread {
		
		private Object SLEEP_LOCK = new Object();
		
		protected boolean bRunning = true;
		protected boolean bCheckNow = false;
		
		public void stopRunning() {
			bRunning = false;
		}
		
		/**
		 * Ends the wait at once; a call during a pass makes the next pass start right after it.
		 */
		public void checkNow() {
			synchronized (SLEEP_LOCK) {
				bCheckNow = true;
				SLEEP_LOCK.notify();
			}
		}
		
		@Override
		public void run() {
			
			long interval = 1000L * 60 * devInfo.getValue(prefix + "_CHECK_INTERVAL", 5);
			
			while (bRunning && !isInterrupted()) {
				try {
					synchronize();
				} catch (Exception e) {
					error("Could not synchronize the clock", e);
				}
				
				try {
					synchronized (SLEEP_LOCK) {
						if (!bCheckNow) {
							SLEEP_LOCK.wait(interval);
						}
						bCheckNow = false;
					}
				} catch (InterruptedException e) {
					// An interrupt from stopRunning ends the thread here.
					return;
				}
			}
		}
		
	}
	
	public void debug(String msg) {
		if (hpMW.isDebug()) { log(msg); }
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
		if (checkThread != null) {
			checkThread.stopRunning();
			checkThread.interrupt();
		}
	}
	
}

package zeyt.mw.terms.smartclock;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;

/**
 * Device for a SmartClock terminal reached over TCP. Every SMART_CLOCK_CHECK_INTERVAL minutes
 * CheckThread sets the clock's time, sends its transactions to the server and resets them, and
 * loads the employees, cost-center codes and settings of this device into the clock.
 */
public class SmartClock implements MWDevice {

	/*
	 * CONFIG:
	 * SMART_CLOCK_IP, SMART_CLOCK_PORT, SMART_CLOCK_READER_ID (default 0),
	 * SMART_CLOCK_CHECK_INTERVAL (minutes, default 5), and the SMART_CLOCK_* keys SmartClockPunch reads
	 */

	protected MWDeviceInfo devInfo;

	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;

	protected SmartClockPunch clock = null;

	protected CheckThread checkThread = null;

	protected String logPrefix = "SmartClock";
	protected String threadName = "SmartClock";

	public SmartClock() {
	}

	/*
	 * MWDevice
	 */

	@Override
	public Object sendMessage(String messageType, String data) {
		log("SmartClock Message received: " + messageType);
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

		clock = new SmartClockPunch_TCP(hpMW, devInfo.getValue("SMART_CLOCK_READER_ID", 0), devInfo.getName(),
				devInfo.getValue("SMART_CLOCK_IP", ""), devInfo.getValue("SMART_CLOCK_PORT", 0));

		checkThread = new CheckThread();
		checkThread.setName("CheckThread-" + threadName + ": " + devInfo.getId());
		checkThread.start();

		return true;
	}

	/**
	 * One pass with the clock. Any failure drops the link, so the next pass connects again.
	 */
	protected void checkClock() {
		try {
			if (!clock.hereIsTime(devInfo.getTimeZone())) {
				error("Could not set the time of the clock at " + clock.getDevId());
				clock.disconnect();
				return;
			}

			String records = clock.getAllTransactions();
			if (records == null) {
				error("Could not read the transactions");
				clock.disconnect();
				return;
			}
			devInfo.setLastTimeConnectedToTerminal(System.currentTimeMillis());

			if (records.length() > 0) {
				// Queued (and so kept on disk) before the clock is reset.
				Message m = new Message(hpMW, "HERE_IS_PUNCH");
				m.addValue("TerminalId", devInfo.getId() + "");
				m.addValue("TZ", devInfo.getTimeZone());
				m.addValue("Records", records);
				hpMW.sendMessage(m);
				if (clock.resetTransactionsIfDigestedTo(MWUtils.digest(records)))
					log("Transactions sent and reset");
				else
					log("Transactions changed since they were read: not reset, sent again next time");
			}

			if (!clock.uploadEmployees(getBadges()))
				error("Could not upload the employees");
			if (!clock.uploadCodes(devInfo))
				error("Could not upload the codes");
			if (!clock.sendSettings(devInfo))
				error("Could not send the settings");
		} catch (Exception e) {
			error("Clock pass failed", e);
			clock.disconnect();
		}
	}

	/**
	 * The badges in use of this device's accounts; accounts not loaded yet are left out.
	 */
	protected List getBadges() {
		List badges = new ArrayList();
		long[] ids = devInfo.getAccounts();
		for (int i = 0; i < ids.length; i++) {
			Account a = hpMW.getAccounts().getAccount(ids[i]);
			for (int bn = 0; a != null && bn < a.getBadgeCount(); bn++) {
				String badge = a.getBadgeId(bn);
				if (devInfo.isUseBadge(bn) && !MWUtils.isBlank(badge))
					badges.add(badge);
			}
		}
		return badges;
	}

	protected class CheckThread extends Thread {

		protected boolean bRunning = true;

		public void stopRunning() {
			bRunning = false;
		}

		@Override
		public void run() {
			long interval = devInfo.getValue("SMART_CLOCK_CHECK_INTERVAL", 5) * 60L * 1000L;
			while (bRunning && !isInterrupted()) {
				checkClock();
				try {
					sleep(interval);
				} catch (InterruptedException e) {
					return;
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
		if (checkThread != null) {
			checkThread.stopRunning();
			checkThread.interrupt();
		}
		if (clock != null)
			clock.disconnect();
	}
}

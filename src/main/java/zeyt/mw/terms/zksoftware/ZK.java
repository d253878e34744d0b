package zeyt.mw.terms.zksoftware;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.mw.ProcessCmdThread;
import zksdk.ZKClockSDK;

/**
 * ZK fingerprint clock, reached through the clock maker's SDK. A thread polls the clock every
 * ZK_POLL_INTERVAL seconds: each attendance record goes to the server as HERE_IS_PUNCH, then the
 * records sent are cleared on the clock. sendMessage runs the function dialogs' commands.
 */
public class ZK implements MWDevice {

	/*
	 * CONFIG:
	 * ZK_IP, ZK_PORT (4370), ZK_POLL_INTERVAL (seconds, 60)
	 */

	protected MWDeviceInfo devInfo;

	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;

	protected PollThread pollThread = null;

	/**
	 * The poll and the commands talk to the clock one at a time.
	 */
	protected Object CLOCK_LOCK = new Object();

	public ZK() {
	}

	/*
	 * MWDevice
	 */

	public MWDeviceInfo getDevInfo() {
		return devInfo;
	}

	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		pollThread = new PollThread();
		pollThread.setName("ZK-" + devInfo.getId());
		pollThread.start();
		return true;
	}

	public void stopRunning() {
		if (pollThread != null) {
			pollThread.stopRunning();
			pollThread.interrupt();
		}
	}

	/**
	 * GET_STATUS answers a list of {label, value} and QUERY_USERS a list of UserRecord; every other
	 * command answers null.
	 */
	public Object sendMessage(String messageType, String data) {

		log("Message received: " + messageType + (data == null ? "" : " " + data));

		try {
			boolean bWindows = System.getProperty("os.name", "").startsWith("Windows");
			if ("PING".equals(messageType)) {
				runCommand((bWindows ? "ping -n 4 " : "ping -c 4 ") + devInfo.getValue("ZK_IP", ""));
				return null;
			}
			if ("TRACERT".equals(messageType)) {
				runCommand((bWindows ? "tracert " : "traceroute ") + devInfo.getValue("ZK_IP", ""));
				return null;
			}

			synchronized (CLOCK_LOCK) {
				ZKClockSDK sdk = connect();
				if (sdk == null)
					return null;
				try {
					if ("SYNC_TIME".equals(messageType)) {
						sdk.setDeviceTime(clockTime(System.currentTimeMillis()));

					} else if ("GET_STATUS".equals(messageType)) {
						return getStatus(sdk);

					} else if ("RESTART".equals(messageType)) {
						sdk.restart();

					} else if ("UPLOAD_SETTINGS".equals(messageType)) {
						// the clock keeps the time of the device's time zone
						sdk.setDeviceTime(clockTime(System.currentTimeMillis()));
						sdk.refreshData();

					} else if ("BACKUP_USERS".equals(messageType)) {
						backupUsers(sdk);

					} else if ("QUERY_USERS".equals(messageType)) {
						List users = sdk.readAllUsers();
						List ret = new ArrayList();
						for (int i = 0; users != null && i < users.size(); i++) {
							ZKClockSDK.User u = (ZKClockSDK.User) users.get(i);
							ret.add(newUserRecord(u.id, u.card, u.name, u.password, u.privilege));
						}
						return ret;

					} else if ("REFRESH_DATA".equals(messageType)) {
						sdk.refreshData();
						readRecords(sdk);

					} else if ("DELETE_USER".equals(messageType)) {
						if (!sdk.deleteUser(data))
							error("No user " + data + " on the clock");
						sdk.refreshData();

					} else if ("UPLOAD_EMPLOYEES".equals(messageType)) {
						long[] ids = devInfo.getAccounts();
						for (int i = 0; i < ids.length; i++) {
							Account account = hpMW.getAccounts().getAccount(ids[i]);
							if (account != null)
								uploadAccount(sdk, account);
						}
						sdk.refreshData();

					} else if ("UPLOAD_EMPLOYEE".equals(messageType)) {
						Account account = hpMW.getAccounts().findAccountByBadgeId(devInfo.getAccounts(), data);
						if (account == null) {
							log("Badge " + data + " is no account of this clock");
						} else {
							uploadAccount(sdk, account);
							sdk.refreshData();
						}

					} else if ("CLEAR_ALL_USERS".equals(messageType)) {
						// the punches first, so that none is lost with its user
						if (readRecords(sdk)) {
							List users = sdk.readAllUsers();
							for (int i = 0; users != null && i < users.size(); i++) {
								sdk.deleteUser(((ZKClockSDK.User) users.get(i)).id);
							}
							sdk.refreshData();
						}

					} else {
						error("Unknown message: " + messageType);
					}
				} finally {
					sdk.disconnect();
				}
			}

		} catch (Exception e) {
			error("Could not send message: " + messageType, e);
		}
		return null;
	}

	/**
	 * The clock at ZK_IP:ZK_PORT, connected, or null when it does not answer.
	 */
	protected ZKClockSDK connect() {
		String ip = devInfo.getValue("ZK_IP", "");
		int port = devInfo.getValue("ZK_PORT", 4370);
		ZKClockSDK sdk = new ZKClockSDK();
		if (!sdk.connectNet(ip, port)) {
			error("Could not connect to the clock at " + ip + ":" + port);
			return null;
		}
		devInfo.setLastTimeConnectedToTerminal(System.currentTimeMillis());
		return sdk;
	}

	/**
	 * Sends every record on the clock to the server, then clears them. Records made while they
	 * were sent are read and sent too before the clear. False when the records could not be read.
	 */
	protected boolean readRecords(ZKClockSDK sdk) throws Exception {
		int sent = 0;
		List records = sdk.readAllRecords();
		while (records != null && records.size() > sent) {
			for (int i = sent; i < records.size(); i++) {
				sendPunch((ZKClockSDK.Record) records.get(i));
			}
			sent = records.size();
			records = sdk.readAllRecords();
		}
		if (records == null) {
			error("Could not read the records");
			return false;
		}
		if (sent > 0) {
			log("Sent " + sent + " punches");
			sdk.clearRecords();
		}
		return true;
	}

	protected void sendPunch(ZKClockSDK.Record r) throws Exception {
		Message m = new Message(hpMW, "HERE_IS_PUNCH");
		m.addValue("TerminalId", "" + devInfo.getId());
		m.addValue("TZ", devInfo.getTimeZone());
		m.addValue("BadgeId", r.userId);
		m.addValue("Time", "" + clockFormat().parse(r.time).getTime());
		m.addValue("Type", r.state == 0 ? "IN" : (r.state == 1 ? "OUT" : ""));
		hpMW.sendMessage(m);
	}

	protected List getStatus(ZKClockSDK sdk) {
		List status = new ArrayList();
		status.add(new String[] {"Address", devInfo.getValue("ZK_IP", "") + ":" + devInfo.getValue("ZK_PORT", 4370)});
		status.add(new String[] {"Clock Time", sdk.getDeviceTime()});
		status.add(new String[] {"Time Zone", devInfo.getTimeZone()});
		status.add(new String[] {"Users", "" + sdk.getUserCount()});
		if (doesSupportFingerPrints()) {
			status.add(new String[] {"Fingerprints", "" + sdk.getFingerPrintCount()});
		}
		status.add(new String[] {"Records", "" + sdk.getRecordCount()});
		return status;
	}

	/**
	 * The password and level of each user that is an account of this clock.
	 */
	protected void backupUsers(ZKClockSDK sdk) {
		List users = sdk.readAllUsers();
		for (int i = 0; users != null && i < users.size(); i++) {
			ZKClockSDK.User u = (ZKClockSDK.User) users.get(i);
			if (hpMW.getAccounts().findAccountByBadgeId(devInfo.getAccounts(), u.id) == null)
				continue;
			Message m = new Message(hpMW, "ZK_HERE_IS_ACCOUNT_INFO");
			m.addValue("BadgeId", u.id);
			m.addValue("Password", u.password);
			m.addValue("Authority", "" + u.privilege);
			m.addValue("Op", "10000");
			hpMW.sendMessage(m);
		}
	}

	/**
	 * One clock user for each badge slot this device uses.
	 */
	protected void uploadAccount(ZKClockSDK sdk, Account account) {
		String name = (MWUtils.isBlank(account.getFirstName()) ? "" : account.getFirstName() + " ")
			+ (MWUtils.isBlank(account.getLastName()) ? "" : account.getLastName());
		String password = account.getValue("ZKPassword");
		int authority = MWUtils.parseInt(account.getValue("ZKAuthority"), 0);
		for (int i = 0; i < account.getBadgeCount(); i++) {
			String badge = account.getBadgeId(i);
			if (devInfo.isUseBadge(i) && !MWUtils.isBlank(badge)) {
				if (!sdk.setUser(badge, name.trim(), password == null ? "" : password, authority))
					error("Could not write user " + badge);
			}
		}
	}

	/**
	 * The record of one clock user as the users dialog of this clock shows it.
	 */
	protected Object newUserRecord(String id, long card, String name, String password, int level) {
		return new UserRecord(id, card, name, password, level);
	}

	/**
	 * The clock keeps the local time of the device's time zone.
	 */
	protected SimpleDateFormat clockFormat() {
		SimpleDateFormat f = new SimpleDateFormat(ZKClockSDK.TIME_FORMAT);
		if (devInfo.getTimeZone() != null)
			f.setTimeZone(TimeZone.getTimeZone(devInfo.getTimeZone()));
		return f;
	}

	protected String clockTime(long time) {
		return clockFormat().format(new Date(time));
	}

	/**
	 * Runs the command on its own thread and logs what it printed.
	 */
	protected void runCommand(String cmd) {
		log("Running: " + cmd);
		ProcessCmdThread t = new ProcessCmdThread(cmd) {
			public void run() {
				super.run();
				log(sCmd + (exc == null ? "" : " failed: " + exc) + "\n" + getResult());
			}
		};
		t.start();
	}

	protected class PollThread extends Thread {

		protected boolean bRunning = true;

		public void stopRunning() {
			bRunning = false;
		}

		public void run() {
			while (bRunning && !isInterrupted()) {
				try {
					synchronized (CLOCK_LOCK) {
						ZKClockSDK sdk = connect();
						if (sdk != null) {
							try {
								readRecords(sdk);
							} finally {
								sdk.disconnect();
							}
						}
					}
				} catch (Exception e) {
					error("Could not read the clock", e);
				}
				try {
					sleep(1000L * devInfo.getValue("ZK_POLL_INTERVAL", 60));
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public boolean doesSupportFingerPrints() {
		return true;
	}

	public void log(String msg) {
		mwLog.log("ZK-" + devInfo.getName(), msg);
	}

	public void error(String msg) {
		mwLog.error("ZK-" + devInfo.getName(), msg);
	}

	public void error(String msg, Exception e) {
		mwLog.error("ZK-" + devInfo.getName(), msg, e);
	}
}

package zeyt.mw;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The program: reads the settings, keeps the caches and the message queue, talks to the WebApps
 * server through a WebAppsConnection, runs the active devices the server lists, serves the local
 * status page and, where a display exists, shows the main window. The working directory is the
 * install folder.
 */
public class HandPunchMW {

	public static final String VERSION = "5.0.1";

	/** Port of the local status page when the ConfigPort setting is not set. */
	public static final int DEFAULT_CONFIG_PORT = 8099;

	/** Exit code that has the service wrapper start the program again. */
	public static final int RESTART_EXIT_CODE = 1;

	protected static final long systemStartTime = System.currentTimeMillis();

	public static long getSystemStartTime() {
		return systemStartTime;
	}

	protected MWPreferences mwPrefs;
	protected MWLogger mwLog;
	protected Messages messages;
	protected TerminalTypes terminalTypes;
	protected Accounts accounts;
	protected CostCenters costCenters;
	protected Companies companies;
	protected PayCategories payCategories;
	protected CompanyExceptions companyExceptions;
	protected TranzDevInfos tranzDevInfos;
	protected WebAppsConnection wac;

	protected String myId = MWUtils.generateRandomString(10);

	/** Null until the server's first device list. */
	protected List deviceInfos = null;
	/** "|id|id|", null until the server's first Settings line. */
	protected String activeDevices = null;
	/** Long id -> MWDevice_Wrapper of the running devices. */
	protected Map runningDevices = new HashMap();
	protected Set handledTerminalMessages = Collections.synchronizedSet(new HashSet());

	protected Server statusServer;
	protected GUI gui;
	protected boolean bSyncClockChecked = false;

	public HandPunchMW() {
		mwPrefs = new MWPreferences();
		mwLog = new MWLogger(mwPrefs);
		mwLog.log("HandPunchMW", "Starting WebApps Middleware v" + VERSION + " in " + new File(".").getAbsoluteFile().getParent());
		messages = new Messages(this);
		terminalTypes = new TerminalTypes(mwLog, mwPrefs);
		accounts = new Accounts(mwLog, mwPrefs);
		costCenters = new CostCenters(mwLog, mwPrefs);
		companies = new Companies(mwLog, mwPrefs);
		payCategories = new PayCategories(mwLog, mwPrefs);
		companyExceptions = new CompanyExceptions(mwLog, mwPrefs);
		tranzDevInfos = new TranzDevInfos(mwLog, mwPrefs);
		// last: its thread at once reads the caches above
		wac = new WebAppsConnection(this, messages, mwLog, mwPrefs);
	}

	public static void main(String[] args) throws Exception {
		HandPunchMW hpMW = new HandPunchMW();
		hpMW.startStatusPage();
		if (!GraphicsEnvironment.isHeadless()) {
			hpMW.showGUI();
		}
	}

	/**
	 * Serves ConfigServlet on 127.0.0.1 at the ConfigPort setting; returns the port it got.
	 */
	public int startStatusPage() throws Exception {
		statusServer = new Server();
		ServerConnector connector = new ServerConnector(statusServer);
		connector.setHost("127.0.0.1");
		connector.setPort(mwPrefs.getPrefInt("ConfigPort", DEFAULT_CONFIG_PORT));
		statusServer.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ConfigServlet(this, mwLog, mwPrefs)), "/*");
		statusServer.setHandler(context);
		statusServer.start();
		mwLog.log("HandPunchMW", "Status page: http://127.0.0.1:" + connector.getLocalPort() + "/");
		return connector.getLocalPort();
	}

	public Object getId() {
		return myId;
	}

	public boolean isDebug() {
		return mwPrefs.isDebug();
	}

	public MWLogger getLog() {
		return mwLog;
	}

	public MWPreferences getPreferences() {
		return mwPrefs;
	}

	public WebAppsConnection getWebAppsConnection() {
		return wac;
	}

	public String getServerURL() {
		return wac.getServerURL();
	}

	/**
	 * Null when connected, else what keeps the connection from working.
	 */
	public String getWebAppsConnectionStatus() {
		WebAppsConnection w = wac;
		if (w == null) return "Initializing";
		return w.hasConnection() ? null : w.getCommunicationProblemMsg();
	}

	public int getNumPendingMessages() {
		return messages.getNumPendingMessages();
	}

	public Accounts getAccounts() {
		return accounts;
	}

	public CostCenters getCostCenters() {
		return costCenters;
	}

	public Companies getCompanies() {
		return companies;
	}

	public PayCategories getPayCategories() {
		return payCategories;
	}

	public CompanyExceptions getCompanyExceptions() {
		return companyExceptions;
	}

	public TerminalTypes getTerminalTypes() {
		return terminalTypes;
	}

	public TranzDevInfos getTranzDevInfos() {
		return tranzDevInfos;
	}

	public List getDeviceInfos() {
		return deviceInfos;
	}

	/**
	 * Swaps in the server's new list. The last contact time of each device is carried over from
	 * the entry it replaces and from the running device's own copy.
	 */
	public void setAllDeviceInfos(List newDeviceInfos) {
		for (int i = 0; i < newDeviceInfos.size(); i++) {
			MWDeviceInfo devInfo = (MWDeviceInfo) newDeviceInfos.get(i);
			MWDeviceInfo old = getMWDeviceInfo(devInfo.getId());
			MWDevice dev = (MWDevice) runningDevices.get(Long.valueOf(devInfo.getId()));
			MWDeviceInfo running = (dev == null) ? null : dev.getDevInfo();
			long last = Math.max(old == null ? -1 : old.getLastTimeConnectedToTerminal(), running == null ? -1 : running.getLastTimeConnectedToTerminal());
			devInfo.setLastTimeConnectedToTerminal(Math.max(last, devInfo.getLastTimeConnectedToTerminal()));
		}
		deviceInfos = newDeviceInfos;
	}

	public MWDeviceInfo getMWDeviceInfo(long id) {
		List devInfos = deviceInfos;
		for (int i = 0; devInfos != null && i < devInfos.size(); i++) {
			MWDeviceInfo devInfo = (MWDeviceInfo) devInfos.get(i);
			if (devInfo.getId() == id) return devInfo;
		}
		return null;
	}

	public String getActiveDevices() {
		return activeDevices;
	}

	public void setActiveDevices(String s) {
		activeDevices = s;
	}

	protected boolean isActive(MWDeviceInfo devInfo) {
		String active = activeDevices;
		return active != null && active.indexOf("|" + devInfo.getId() + "|") != -1;
	}

	/**
	 * Stops the running devices, then starts one for each active device of the list: the class
	 * zeyt.mw.terms.<package>.<MWTypeName> of its terminal type, kept when its init succeeds.
	 */
	public synchronized void resetDevices() {
		stopDevices();

		Map newDevices = new HashMap();
		List devInfos = deviceInfos;
		for (int i = 0; devInfos != null && i < devInfos.size(); i++) {
			MWDeviceInfo devInfo = (MWDeviceInfo) devInfos.get(i);
			if (!isActive(devInfo)) continue;

			TerminalType tt = terminalTypes.getTerminalType(devInfo.getType());
			if (tt == null) {
				mwLog.error("HandPunchMW", "Unknown terminal type " + devInfo.getType() + " of device " + devInfo.getName());
				continue;
			}
			String className = "zeyt.mw.terms." + tt.getMWPackage() + "." + tt.getMWTypeName();
			try {
				MWDevice dev = (MWDevice) Class.forName(className).getDeclaredConstructor().newInstance();
				MWDevice_Wrapper wrapper = new MWDevice_Wrapper(dev, mwLog);
				if (wrapper.init(devInfo, this, mwLog, mwPrefs)) {
					newDevices.put(Long.valueOf(devInfo.getId()), wrapper);
					mwLog.log("HandPunchMW", "Started device " + devInfo.getId() + " " + devInfo.getName() + " (" + className + ")");
				} else {
					mwLog.error("HandPunchMW", "Device did not start: " + devInfo.getId() + " " + devInfo.getName() + " (" + className + ")");
				}
			} catch (ClassNotFoundException e) {
				mwLog.error("HandPunchMW", "No device class " + className + " for " + devInfo.getName());
			} catch (Throwable e) {
				mwLog.error("HandPunchMW", "Could not create " + className + " for " + devInfo.getName(), e);
			}
		}
		runningDevices = newDevices;

		checkSyncClock();
	}

	protected synchronized void stopDevices() {
		Iterator itr = runningDevices.values().iterator();
		while (itr.hasNext()) {
			((MWDevice) itr.next()).stopRunning();
		}
		runningDevices = new HashMap();
	}

	/**
	 * The running device with that id, or null.
	 */
	public MWDevice getDevice(long id) {
		return (MWDevice) runningDevices.get(Long.valueOf(id));
	}

	/**
	 * Hands the message to the running device and returns its answer; null when the device does
	 * not run.
	 */
	public Object sendMessage(MWDeviceInfo devInfo, String type, String data) {
		MWDevice dev = getDevice(devInfo.getId());
		if (dev == null) {
			mwLog.error("HandPunchMW", "Device is not running: " + devInfo.getName() + " (" + type + ")");
			return null;
		}
		return dev.sendMessage(type, data);
	}

	/**
	 * Queues the message for the server (it is kept on disk until sent) and wakes the connection.
	 */
	public void sendMessage(Message m) {
		messages.addMessage(m);
		wac.messageAdded();
	}

	/**
	 * Hands a server's message to its device, on a thread of its own; each message id once.
	 */
	public void addTerminalMessage(final TerminalMessage tm) {
		if (!handledTerminalMessages.add(tm.getMessageId())) return;
		final MWDevice dev = getDevice(tm.getTerminalId());
		if (dev == null) {
			mwLog.error("HandPunchMW", "Terminal message " + tm.getMessageId() + " for a device that does not run: " + tm.getTerminalId());
			return;
		}
		mwLog.log("HandPunchMW", "Terminal message " + tm.getMessageId() + ": " + tm.getType() + " to " + tm.getTerminalId());
		Thread t = new Thread(new Runnable() {
			public void run() {
				dev.sendMessage(tm.getType(), tm.getData());
			}
		});
		t.setName("TerminalMessage " + tm.getMessageId());
		t.start();
	}

	/**
	 * Sends the device's settings to the server, which keeps the device list; its next list
	 * brings the change back.
	 */
	public void updateDeviceInfo(MWDeviceInfo devInfo, boolean bNew) {
		sendDeviceInfo(devInfo, bNew || isActive(devInfo));
	}

	public void deviceEnabled(MWDeviceInfo devInfo) {
		sendDeviceInfo(devInfo, true);
	}

	protected void sendDeviceInfo(MWDeviceInfo devInfo, boolean bActive) {
		Message m = new Message(this, "HERE_IS_DEVICE_INFO");
		m.addValue("Id", devInfo.getId() + "");
		m.addValue("Type", devInfo.getType() + "");
		m.addValue("Name", devInfo.getName());
		m.addValue("TZ", devInfo.getTimeZone());
		m.addValue("Active", bActive ? "1" : "0");
		Iterator itr = devInfo.getValues().keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			m.addValue("ExtraInfo." + key, devInfo.getValue(key, ""));
		}
		sendMessage(m);
	}

	/**
	 * Stops everything and exits, so that the service wrapper starts the program again.
	 */
	public void restartSystem() {
		mwLog.log("HandPunchMW", "Restarting");
		shutdown();
		System.exit(RESTART_EXIT_CODE);
	}

	/**
	 * Starts over in this process: a new connection with the settings read again, and the
	 * devices restarted.
	 */
	public void resetSystem() {
		mwLog.log("HandPunchMW", "Resetting");
		stopDevices();
		wac.stopRunning();
		wac = new WebAppsConnection(this, messages, mwLog, mwPrefs);
		resetDevices();
	}

	public void shutdown() {
		stopDevices();
		wac.stopRunning();
		try {
			if (statusServer != null) statusServer.stop();
		} catch (Exception e) {
			mwLog.error("HandPunchMW", "Status page", e);
		}
	}

	/**
	 * Sends the newest NumLogsToSend log files to the server in one zip.
	 */
	public void sendLogs() {
		File[] logs = mwLog.getLogFiles();
		int num = Math.min(logs.length, mwPrefs.getPrefInt("NumLogsToSend", 1));
		try {
			File zip = File.createTempFile("Logs", ".zip");
			ZipOutputStream out = new ZipOutputStream(new java.io.FileOutputStream(zip));
			for (int i = logs.length - num; i < logs.length; i++) {
				out.putNextEntry(new ZipEntry(logs[i].getName()));
				FileInputStream in = new FileInputStream(logs[i]);
				in.transferTo(out);
				in.close();
				out.closeEntry();
			}
			out.close();
			Message m = new Message(this, "HERE_IS_LOG_FILE");
			m.addValue("FileName", "Logs_" + mwPrefs.getInstallationId() + "_" + System.currentTimeMillis() + ".zip");
			m.addValue("File", MWUtils.getBytes(zip));
			zip.delete();
			sendMessage(m);
		} catch (Exception e) {
			mwLog.error("HandPunchMW", "Could not send the logs", e);
		}
	}

	/**
	 * Asks the server again for every account the devices use.
	 */
	public void reloadAllAccounts() {
		List devInfos = deviceInfos;
		for (int i = 0; devInfos != null && i < devInfos.size(); i++) {
			long[] ids = ((MWDeviceInfo) devInfos.get(i)).getAccounts();
			for (int j = 0; j < ids.length; j++) wac.addAcountToLoad(ids[j]);
		}
	}

	public void reloadAllCostCenters() {
		List devInfos = deviceInfos;
		for (int i = 0; devInfos != null && i < devInfos.size(); i++) {
			long[] ids = ((MWDeviceInfo) devInfos.get(i)).getCostCenters();
			for (int j = 0; j < ids.length; j++) wac.addCostCenterToLoad(ids[j]);
		}
	}

	public void addSystemEvent(int level, String source, String msg) {
		if (level >= 2) mwLog.error(source, msg); else mwLog.log(source, msg);
	}

	/**
	 * Once the devices are known, asks to add the clock-sync device where none is active and the
	 * question was never answered (main window only).
	 */
	protected synchronized void checkSyncClock() {
		if (gui == null || bSyncClockChecked || activeDevices == null || deviceInfos == null) return;
		bSyncClockChecked = true;
		if (mwPrefs.getPref("SyncClockCheckWasRun", false)) return;
		List devInfos = deviceInfos;
		for (int i = 0; i < devInfos.size(); i++) {
			MWDeviceInfo devInfo = (MWDeviceInfo) devInfos.get(i);
			if (devInfo.getType() == 16 && isActive(devInfo)) return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GUINeedSyncClock d = new GUINeedSyncClock(gui, HandPunchMW.this);
				GUI.centerDialog(d);
				d.setVisible(true);
			}
		});
	}

	public GUI getGUI() {
		return gui;
	}

	/**
	 * Creates the main window on first use and brings it to the front.
	 */
	public void showGUI() {
		if (GraphicsEnvironment.isHeadless()) {
			mwLog.log("HandPunchMW", "No display: the main window is not shown");
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (gui == null) gui = new GUI(HandPunchMW.this);
				gui.setVisible(true);
				gui.toFront();
				checkSyncClock();
			}
		});
	}
}

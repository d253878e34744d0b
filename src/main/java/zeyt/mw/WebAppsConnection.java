/*
 * Runs a background worker that exchanges HTTP form posts with a remote server and applies what
 * the server sends back. On each pass the worker first makes sure credentials, an installation id
 * and the device list exist. It then fetches missing accounts and cost centers, sends one urgent
 * or queued message, and periodically requests a full or a small update. Replies are
 * pipe-separated key|value lines parsed into a map, which processMessages hands to handlers that
 * persist companies, accounts, devices and settings, and can also write local files. Several
 * handlers only set boolean flags (restart, reset, reload, send logs), and the worker acts on
 * those at the top of a later pass. A second thread watches the timestamp of the request in flight
 * and restarts the system when one has run longer than 30 minutes.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.ZipInputStream;

import zeyt.util.StringUtils;
import zeyt.util.Util;

/**
 * Its run method is the worker loop; the constructor starts it on its own thread, together with a
 * ConnectionCheck watchdog thread.
 */
public class WebAppsConnection implements Runnable {

	/**
	 * -1 makes the first check in run (-1 + interval < now) true, so a full update is requested on
	 * the very first pass; only a PROCESSED full update moves it forward.
	 */
	protected long lastUpdateFromServerReceived = -1;
	/**
	 * Same -1 start as above, but run moves this forward after every small-update attempt, whether
	 * or not it succeeded.
	 */
	protected long lastSimpleUpdateFromServerReceived = -1;

	/**
	 * Local clock minus server clock in milliseconds, set by updateServerTime from the ServerTime
	 * key.
	 */
	protected long adjustTimeBy = 0;
	
	/**
	 * Result codes of sendMessagetToWebApps. In run, IO and server-side errors requeue the message
	 * and wait up to 15 s, while ERROR_GENERAL requeues it without waiting.
	 */
	public static final int ERROR_SERVER_SIDE = 1;
	public static final int ERROR_IO = 2;
	public static final int ERROR_GENERAL = 3;
	/**
	 * Returned both on an OK reply and on an error whose code is in errorsToIgnore.
	 */
	public static final int PROCESSED = 0;

	protected Thread myThread = null;
	protected Thread myConnectionCheckThread = null;
	
	protected HandPunchMW hpMW = null;
	
	protected MWPreferences mwPrefs = null;
	
	protected MWLogger mwLog = null;
	
	protected Messages allMessages = null;
	
	/**
	 * Server error codes that are logged but counted as PROCESSED, so messages that hit them leave
	 * the queue; the constructor fills the set from a pipe-separated preference, trimming each
	 * entry.
	 */
	protected Set errorsToIgnore = new HashSet();
	
	/**
	 * Field initializers run before this body, so the defaults declared further down (port, IP,
	 * intervals and so on) are replaced by preference values here. Intervals arrive in seconds and
	 * are stored in milliseconds, e.g. 60 becomes 60000.
	 */
	public WebAppsConnection(HandPunchMW handPunchMW, Messages allMessagesToProcess, MWLogger mwLogger, MWPreferences mwPreferences) {
		hpMW = handPunchMW;
		SIMPLE_UPDATE_MSG = new Message(hpMW,"GET_SIMPLE_UPDATE");
		FULL_UPDATE_MSG = new Message(hpMW,"GET_UPDATE");
		mwLog = mwLogger;
		mwPrefs = mwPreferences;
		allMessages = allMessagesToProcess;
		
		bSecure = mwPrefs.isUseHTTPS();
		smallUpdateInterval = mwPrefs.getSmallUpdateInterval() * 1000;
		fullUpdateInterval = mwPrefs.getFullUpdateInterval() * 1000;
		port = mwPrefs.getWebappsPort();
		IP = mwPrefs.getWebappsIP();
		processingPage = mwPrefs.getProcessingPage();
		compId = mwPrefs.getCompId();
		password = mwPrefs.getSystemPassword();
		myInstallationId = mwPrefs.getInstallationId();
		myGeneratedId = mwPrefs.getMWId();
		
		// Filled into a local set and assigned in one step, so the field is only replaced once the
		// whole list is parsed.
		HashSet errorsToIgnoreTmp = new HashSet();
		StringTokenizer st = new StringTokenizer(mwPrefs.getMessagesToIgnore(), "|");
		while(st.hasMoreElements()) {
			errorsToIgnoreTmp.add(((String)st.nextElement()).trim());
		}
		errorsToIgnore = errorsToIgnoreTmp;
		
		// The proxy keys are process-wide system properties; clearing them first means proxy
		// values set earlier in the process do not survive when the current preferences configure
		// no proxy.
		System.getProperties().remove("http.proxySet");
		System.getProperties().remove("http.proxyHost");
		System.getProperties().remove("http.proxyPort");
		System.getProperties().remove("http.proxyUser");
		System.getProperties().remove("http.proxyPassword");
		System.getProperties().remove("proxySet");
		System.getProperties().remove("proxyHost");
		System.getProperties().remove("proxyPort");
		System.getProperties().remove("proxyUser");
		System.getProperties().remove("proxyPassword");
		
		// A proxy is used only when the port is positive and the server name is not blank; both
		// the http.-prefixed and the bare key forms are set, and the log masks the password.
		if(mwPreferences.getProxyPort() > 0 && !MWUtils.isBlank(mwPreferences.getProxyServer())) {
			System.getProperties().put("http.proxySet", "true");
			System.getProperties().put("http.proxyHost", mwPreferences.getProxyServer());
			System.getProperties().put("http.proxyPort", ""+mwPreferences.getProxyPort());
			System.getProperties().put("http.proxyUser", mwPreferences.getProxyUser());
			System.getProperties().put("http.proxyPassword", mwPreferences.getProxyPassword());
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("proxyHost", mwPreferences.getProxyServer());
			System.getProperties().put("proxyPort", ""+mwPreferences.getProxyPort());
			System.getProperties().put("proxyUser", mwPreferences.getProxyUser());
			System.getProperties().put("proxyPassword", mwPreferences.getProxyPassword());
			mwLogger.log("Connection", "Proxy: "+mwPreferences.getProxyServer() + ", " + mwPreferences.getProxyPort() + ", " + mwPreferences.getProxyUser() + ", ****");
		}

		// Both threads start inside the constructor, so run may begin before the constructor
		// returns; every field run reads is assigned above this point.
		myThread = new Thread(this);
		myThread.setName("WebAppsConnection");
		myThread.start();
		
		myConnectionCheckThread = new Thread(new ConnectionCheck());
		myConnectionCheckThread.setName("WebAppsConnectionCheck");
		myConnectionCheckThread.start();
	}
	
	/**
	 * Watchdog: every 15 s it reads the in-flight timestamp under LOCK_CONNECTION_CHECK. Because
	 * it uses sleep rather than waiting on the lock, it notices a stopRunning call only after the
	 * current sleep ends.
	 */
	protected class ConnectionCheck implements Runnable {
		
		@Override
		public void run() {
			while(isRunning() && !myConnectionCheckThread.isInterrupted()) {
				try {
					Thread.sleep(15000);
					synchronized (LOCK_CONNECTION_CHECK) {
						// The timestamp is -1 while no request is in flight, hence the > 0 test;
						// 1800000 ms is 30 minutes. After a restart the loop breaks, so the
						// watchdog runs no further checks.
						if(timeCommunicationWithServerEstablished > 0 && (System.currentTimeMillis() - timeCommunicationWithServerEstablished) > 1800000) {
							// here we should re-start the CE
							hpMW.restartSystem();
							break;
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					mwLog.error("Server", "General Exception", e);
				}
			}
		}
		
	}

	/**
	 * -1 means no installation id has been assigned yet; run keeps waiting and sends no regular
	 * messages until updateInstallationId stores a real one.
	 */
	protected long myInstallationId = -1;
	protected String myGeneratedId = null;
	
	protected boolean bSecure = false;
	protected int port = 80;
	protected String IP = "mw-server.example";
	protected String processingPage = "/ta/mw/MW.jsp";
	protected String compId = null;
	protected String password = null;

	/**
	 * Both intervals are in milliseconds; the constructor overwrites these defaults from
	 * preferences.
	 */
	public int fullUpdateInterval = 60 * 60 * 1000;
	public int smallUpdateInterval = 60 * 1000;
	
	protected boolean bRunning = true;
	public boolean isRunning() {
		return bRunning;
	}
	
	/**
	 * Read through getCommunicationProblemMsg; it stays "Initializing" until the first request
	 * sets a status.
	 */
	protected String communicationProblemMsg = "Initializing";
	protected boolean bHasConnection = false;
	public boolean hasConnection() {
		return bHasConnection;
	}
	
	protected void updateConnectionStatus(boolean bOK, String msg) {
		bHasConnection = bOK;
		communicationProblemMsg = msg;
	}

	public String getCommunicationProblemMsg() {
		return communicationProblemMsg;
	}
	
	/**
	 * The worker waits on LOCK between passes; messageAdded and stopRunning notify it to end a
	 * wait early.
	 */
	protected Object LOCK = new Object();
	protected Object LOCK_CONNECTION_CHECK = new Object();
	
	public void stopRunning() {
		bRunning = false;
		synchronized(LOCK) {
			LOCK.notify();
		}
		synchronized(LOCK_CONNECTION_CHECK) {
			LOCK_CONNECTION_CHECK.notify();
		}
	}

	/**
	 * Taken ahead of the regular queue. On failure a message is reinserted at index 0 so it is
	 * retried first, and on success it is not reported to allMessages.
	 */
	protected List urgentMessages = Collections.synchronizedList(new ArrayList());
	public void sendUrgentMessage(Message msg) {
		urgentMessages.add(msg);
		messageAdded();
	}

	public void messageAdded() {
		synchronized(LOCK) {
			LOCK.notifyAll();
		}
	}
	
	/**
	 * Ids are stored as decimal strings so that updateAccounts and updateCostCenters, which remove
	 * id+"", match these entries.
	 */
	protected Set accountsToLoad = Collections.synchronizedSet(new HashSet());
	protected Set costCentersToLoad = Collections.synchronizedSet(new HashSet());
	
	protected final Message SIMPLE_UPDATE_MSG;
	protected final Message FULL_UPDATE_MSG;
	
	/**
	 * Notifies LOCK so a waiting worker wakes and requests the account on its next pass.
	 */
	public void addAcountToLoad(long aId) {
		accountsToLoad.add(aId+"");
		messageAdded();
	}
	
	public void addCostCenterToLoad(long ccId) {
		costCentersToLoad.add(ccId+"");
		messageAdded();
	}
	
	/**
	 * Set by the response handlers (updateSettings, updateCode, updateAvailableDevices) during a
	 * request, and cleared by run after it performs the action, one action per pass in the fixed
	 * order below.
	 */
	boolean bRestartSystem = false;
	boolean bResetSystem = false;
	boolean bResetDevices = false;
	boolean bSendLogs = false;
	boolean bReloadEmps = false;
	boolean bReloadCode = false;
	boolean bReloadCostCenters = false;
	boolean bSendGetMWId = false;
	
	/**
	 * Worker loop. Each pass handles the first blocking condition it meets, such as missing
	 * configuration, installation id or devices, a pending flag, or missing accounts or cost
	 * centers, and then continues. Only a pass with none of these sends a queued message and the
	 * periodic update. Any exception is logged and followed by a 15 s wait, so a repeating failure
	 * does not spin the CPU.
	 */
	@Override
	public void run() {

		// Consecutive failed fetch attempts; they are reset to 0 once every requested id has
		// arrived or when the request is abandoned.
		int numTriedToLoadAccounts = 0;
		int numTriedToLoadCostCenters = 0;
		
		while (isRunning() && !myThread.isInterrupted()) {
			try {
				// Without credentials nothing is sent; the loop only waits up to 15 s and checks
				// again.
				if(compId == null || password == null) {
					updateConnectionStatus(false, "Invalid Company Configuration");
					
					synchronized(LOCK) {
						LOCK.wait(15000);
					}
					
					continue;
				}
				
				if(myInstallationId == -1L) {
					// bSendGetMWId becomes true only when the request was PROCESSED; after that it
					// is not sent again, and the loop waits for myInstallationId to be set from a
					// reply.
					if(!bSendGetMWId) {
						bSendGetMWId = sendMessagetToWebApps(new Message(hpMW, "GET_NEW_INSTALLATION_ID")) == PROCESSED;
					}
					
					if(myInstallationId == -1) {
						synchronized(LOCK) {
							LOCK.wait(15000);
						}
						
						continue;
					}
				}

				// When the server gives no device list, the last saved full update in
				// StartupProperties.dat (written by saveResults) is replayed, so devices can still
				// be set up while the server is unreachable.
				if(hpMW.getDeviceInfos() == null) {
					sendMessagetToWebApps(new Message(hpMW, "GET_AVAILABLE_DEVICES"));
	
					if(hpMW.getDeviceInfos() == null) {
						Map m = loadResults("StartupProperties.dat");
						if(m != null && m.size() > 0) {
							processMessages(m);
						}
					}
					
					if(hpMW.getDeviceInfos() == null) {
						synchronized(LOCK) {
							LOCK.wait(15000);
						}
						
						continue;
					}
				}

				if(bReloadCode) {
					// Queued as urgent and then falls through without continue, so the code
					// request is sent later in this same pass.
					sendUrgentMessage(new Message(hpMW, "SEND_NEW_CODE"));
					bReloadCode = false;
				}

				if(bRestartSystem) {
					// here we should re-start the CE
					hpMW.restartSystem();
					bRestartSystem = false;

					continue;
				}

				if(bResetSystem) {
					// here we should re-start the MW
					hpMW.resetSystem();
					bResetSystem = false;
					// A system reset also clears bResetDevices, so the devices are not reset again
					// on the following pass.
					bResetDevices = false;

					continue;
				}
				
				if(bResetDevices) {
					hpMW.resetDevices();
					bResetSystem = false;
					bResetDevices = false;
					continue;
				}
				
				if(bSendLogs) {
					hpMW.sendLogs();
					bSendLogs = false;
					continue;
				}

				// need to reloadEmps
				if(bReloadEmps) {
					hpMW.reloadAllAccounts();
					bReloadEmps = false;
					continue;
				}
				
				if(bReloadCostCenters) {
					hpMW.reloadAllCostCenters();
					bReloadCostCenters = false;
					continue;
				}
	
				// requesting missing accounts from the server
				if(accountsToLoad.size() > 0) {
					
					// The reply handler removes each returned id from accountsToLoad, so a
					// non-empty set after the send means some ids were not returned.
					String aToLoad = MWUtils.joinString(accountsToLoad, ",");
					
					Message m = new Message(hpMW, "SEND_ACCOUNTS");
					m.addValue("Accounts", aToLoad);
					
					sendMessagetToWebApps(m);
					
					if(accountsToLoad.size() > 0) {
						// The counter is incremented after each attempt that leaves ids pending;
						// the sixth such attempt makes it 6 > 5 and the request is dropped. With
						// up to 15 s between tries, that is about 90 s at most.
						if(++numTriedToLoadAccounts > 5) {
							mwLog.error("Server", "Could not load some accounts, clearing request");
							numTriedToLoadAccounts = 0;
							accountsToLoad.clear();
						}
						synchronized(LOCK) {
							LOCK.wait(15000);
						}
						continue;
					}
					else {
						numTriedToLoadAccounts = 0;
					}
				}
				
				// requesting missing cost centers from the server
				if(costCentersToLoad.size() > 0) {
					
					String ccToLoad = MWUtils.joinString(costCentersToLoad, ",");
					
					Message m = new Message(hpMW, "SEND_COST_CENTERS");
					m.addValue("CostCenters", ccToLoad);
					
					sendMessagetToWebApps(m);
					
					if(costCentersToLoad.size() > 0) {
						// Same scheme as accounts but with a limit of 100, so up to 101 attempts,
						// about 25 minutes at 15 s each, before the pending cost centers are
						// dropped.
						if(++numTriedToLoadCostCenters > 100) {
							mwLog.error("Server", "Could not load some cost centers, clearing request");
							numTriedToLoadCostCenters = 0;
							costCentersToLoad.clear();
						}
						synchronized(LOCK) {
							LOCK.wait(15000);
						}
						continue;
					}
					else {
						numTriedToLoadCostCenters = 0;
					}
				}
				
				Message msgToProcess = null;
				boolean bUrgentMsg = false;
				// Urgent messages always win over the regular queue; only one message is sent per
				// pass.
				if(urgentMessages.size() > 0) {
					msgToProcess = (Message)urgentMessages.remove(0);
					bUrgentMsg = true;
				}
				else {
					msgToProcess = allMessages.getMessageToProcess();
				}

				if (msgToProcess != null) {
					msgToProcess.sendingMessage();
					
					// Defaults to ERROR_IO, and an exception from the send is treated the same
					// way, so the message is requeued.
					int returnVal = ERROR_IO;
					try {
						returnVal = sendMessagetToWebApps(msgToProcess);	
					}
					catch (Exception e) {
						mwLog.error("Server", "General Exception", e);
						returnVal = ERROR_IO;
					}

					// A log-file upload counts as processed whatever the outcome, so it is never
					// retried.
					if("HERE_IS_LOG_FILE".equals(msgToProcess.getType())) {
						returnVal = PROCESSED;
					}
					
					switch(returnVal) {
						case PROCESSED:
							// Urgent messages are not tracked by allMessages, so only queued
							// messages are reported as processed.
							if(!bUrgentMsg) {
								allMessages.processedMessage(msgToProcess);
							}
							break;
	
						case ERROR_IO:
						case ERROR_SERVER_SIDE:
							msgToProcess.resetTries();
							if(bUrgentMsg) {
								urgentMessages.add(0, msgToProcess);
							}
							else {
								allMessages.couldNotProcessMessage(msgToProcess);
							}
							try {
								synchronized(LOCK) {
									LOCK.wait(15000);
								}
							}
							catch (Exception e) {
							}
							break;
	
						case ERROR_GENERAL:
							if(bUrgentMsg) {
								urgentMessages.add(0, msgToProcess);
							}
							else {
								allMessages.couldNotProcessMessage(msgToProcess);
							}
							break;
					}
				}
				
				// Periodic updates are skipped while any flag is pending, because the message just
				// sent may have set one. A due full update replaces the small one for that pass.
				// E.g. with 3600000 ms and the last full update at T, the next is requested after
				// T + 3600000.
				if (!bResetDevices && !bRestartSystem && !bResetSystem && !bSendLogs && !bReloadEmps && !bReloadCode && !bReloadCostCenters) {
					if(lastUpdateFromServerReceived+fullUpdateInterval < System.currentTimeMillis()) {
						// The timestamp advances only on success, so a failed full update is
						// retried on every pass.
						if(sendMessagetToWebApps(FULL_UPDATE_MSG) == PROCESSED) {
							lastUpdateFromServerReceived = System.currentTimeMillis();
						}
					}
					else if(lastSimpleUpdateFromServerReceived+smallUpdateInterval < System.currentTimeMillis()) {
						sendMessagetToWebApps(SIMPLE_UPDATE_MSG);
						lastSimpleUpdateFromServerReceived = System.currentTimeMillis();
					}

					// Flags are checked again because the update reply may have set one. The idle
					// wait of smallUpdateInterval happens only when both queues are empty, and a
					// new message ends it early through messageAdded.
					if(!bResetDevices && !bRestartSystem && !bResetSystem && !bSendLogs && !bReloadEmps && !bReloadCode && !bReloadCostCenters) {
						if(allMessages.getNumPendingMessages() == 0 && urgentMessages.size() == 0) {
							try {
								synchronized(LOCK) {
									LOCK.wait(smallUpdateInterval);
								}
							}
							catch (Exception e) {
							}
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				mwLog.error("Server", "General Exception", e);
				try {
					synchronized(LOCK) {
						LOCK.wait(15000);
					}
				}
				catch (Exception e2) {
					mwLog.error("Server", "General Exception", e2);
				}
			}
		}
	}

	/**
	 * Reads the reply line by line and splits each line at its first '|', so values may themselves
	 * contain '|'. Lines without '|' are skipped, and a repeated key keeps its last value. Only
	 * Response equal to "OK" yields "OK"; anything else, including a missing Response, yields
	 * "ERROR". E.g. "Response|OK" gives "OK".
	 */
	public String getServerResponse(Message msgToProcess, InputStream uConnIn, Map allServerMessages) throws IOException {
		
		StringBuffer sb = new StringBuffer();

		BufferedReader in = new BufferedReader(new InputStreamReader(uConnIn));
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			int indx = inputLine.indexOf('|');
			if(indx != -1) {
				String prm = inputLine.substring(0, indx);
				String val = inputLine.substring(indx+1);
				
				allServerMessages.put(prm, val);
				if(prm.startsWith("File.")) {
					// do not want to print out the file content
				} else {
					sb.append(prm).append('=').append(val).append(" \n");
				}
			}
		}
		try {
			in.close();
		}
		catch (Exception e) {
		}
		
		if(hpMW.isDebug()) {
			MWUtils.equals(msgToProcess.getType(), "GET_SIMPLE_UPDATE");
		}
		
		String response = "ERROR";
		if("OK".equals(allServerMessages.get("Response"))) {
			response = "OK";
		}
		
		return response;
	}
	
	/**
	 * Returns def for null or non-numeric input, e.g. getInt("12x", 5) returns 5.
	 */
	public int getInt(String s, int def) {
		try  {
			return Integer.parseInt(s);
		}
		catch (Exception e) {
			return def;
		}
	}

	/**
	 * Accounts and cost centers are applied before updateAvailableDevices, so ids arriving in the
	 * same reply have already been handed to their stores when that method looks for missing ones.
	 * Flags set by these handlers are acted on later by run.
	 */
	protected void processMessages(Map map) {

		updateTerminalTypes(map);
		updateCompanies(map);
		updateTranzDevInfo(map);
		updateAccounts(map);
		updateCostCenters(map);
		updatePayCategories(map);
		updateCompanyExceptions(map);
		updateAvailableDevices(map);
		updateServerTime(map);
		updateInstallationId(map);
		updateSettings(map);
		updateCode(map);
		processMessagesToTerminals(map);
		updatePreferedFrontEnds(map);
	}

	/**
	 * Key pairs File.<id>.Name (relative path) and File.<id>.Data (hex of a zip) describe files to
	 * write under the working directory. Only the first zip entry is copied. Every Name key
	 * processed sets bRestartSystem, even when writing fails, because the flag is set after the
	 * catch.
	 */
	protected void updateCode(Map map) {
		Iterator itr = map.keySet().iterator();
		String pref = "File.";
		while(itr.hasNext()) {
			String key = (String) itr.next();
			if(!key.startsWith(pref)) continue;
			if(!key.endsWith(".Name")) continue;

			String path = (String) map.get(key);
			// Paths containing ".." are skipped, so a file lands at or below the root directory.
			if(path.indexOf("..") != -1) continue; //cannot contain ..
			
			// The id sits between the "File." prefix (5 characters) and ".Name", e.g. File.7.Name
			// gives "7", and the data is then read from File.7.Data.
			String id = key.substring(5, key.indexOf(".Name"));
			byte[] data = MWUtils.getHexByteArray((String)map.get("File."+id+".Data"));
			
			File root = new File(System.getProperty("user.dir")); // the install root is the working directory
			File newFile = new File(root, path);

			mwLog.log("Server", "Updating File: "+path+" |"+newFile.getAbsolutePath()+"|"+root.getAbsolutePath()+"|");
			
			try {
				// The parent is never null, because newFile is built from root plus a path.
				newFile.getParentFile().mkdirs();
				if(newFile.exists() && !newFile.canWrite()) {
					resetReadOnlyFlag(newFile);
				}
				
				FileOutputStream out = new FileOutputStream(newFile);
				
				ZipInputStream inZip = new ZipInputStream(new ByteArrayInputStream(data));
				inZip.getNextEntry();
				
				byte[] b = new byte[1024];
				int lenRead = 0;
			    while ((lenRead = inZip.read(b)) > 0) {
			    	out.write(b, 0, lenRead);
			    }
			    
			    inZip.closeEntry();
			    inZip.close();
			    
			    out.close();
			    
			    // A new Libraries.txt triggers a rewrite of conf/wrapper.conf below the same root.
			    if(Util.equalsIgnoreCase(newFile.getName(), "Libraries.txt")) {
					updateConfFile(root, newFile);
			    }
			    
			}
			catch (Exception e) {
				mwLog.error("Server", "Could Not Write File: "+path, e);
			}
			
			bRestartSystem = true;
		}
	}
	
	/**
	 * Renames the config to <name>_old.tmp, then rewrites the original name. It copies lines up to
	 * the first one starting with the classpath prefix, then the whole library file and a newline,
	 * and then skips the rest of the classpath block. Writing resumes at the first non-blank,
	 * non-classpath line and continues to the end. E.g. lines A, cp.1, cp.2, blank, B become A,
	 * <library>, B.
	 */
	private void _updateConfFile(File libraryFile, File configFile) throws Exception {
		String classPathPrefix = "wrapper.java.classpath.";
		String tmpPath = configFile.getParentFile().getAbsolutePath() + File.separatorChar + configFile.getName() + "_old.tmp";
		boolean success = configFile.renameTo(new File(tmpPath));
		File configFileTemp = new File(tmpPath);
		
		// When the rename fails, the method returns before anything is written, leaving the config
		// untouched.
		if(!success) {
			mwLog.error("Server", "Could Not Rename File: wrapper.conf");
			return;
		}
		
		BufferedReader br = new BufferedReader(new FileReader(configFileTemp));
		String line;
		FileOutputStream out = new FileOutputStream(configFile);
		
		boolean writingFromOldFile = true;
		
		// When no classpath line exists, this loop consumes every line, the library is appended at
		// the end, and the second loop reads nothing.
		while(writingFromOldFile && (line=br.readLine()) != null) {
			if(line.startsWith(classPathPrefix)) {
				writingFromOldFile = false;
				continue;
			}
			out.write((line+"\n").getBytes());
		}
		
		FileInputStream fin = new FileInputStream(libraryFile);
		byte[] b = new byte[1024];
		int lenRead = 0;
	    while ((lenRead = fin.read(b)) > 0) {
	    	out.write(b, 0, lenRead);
	    }
	    fin.close();
		out.write("\n".getBytes());
	    
		while((line=br.readLine()) != null) {
			if(!line.startsWith(classPathPrefix) && !StringUtils.isBlank(line.trim())) {
				writingFromOldFile = true;
			}
			
			if(writingFromOldFile) {
				out.write((line+"\n").getBytes());
			}
		}
	    
		out.close();
		br.close();
		
		// The digest is stored only after the new config is fully written.
		mwPrefs.setLatestLibraryDigest(MWUtils.digest(libraryFile));
		
		configFileTemp.delete();
	}
	
	protected void updateConfFile(File rootPath, File libraryFile) throws Exception {
		_updateConfFile(libraryFile, new File(rootPath,"conf"+File.separator+"wrapper.conf"));
	}
	
	/**
	 * Same as the protected overload, but uses the working directory as the root.
	 */
	public void updateConfFile(File libraryFile) throws Exception {
		File root = new File(System.getProperty("user.dir")); // the install root is the working directory

		_updateConfFile(libraryFile, new File(root,"conf"+File.separator+"wrapper.conf"));
	}

	
	/**
	 * Keys have four dot-separated parts, VerifonDevInfo.<compId>.<serial>.<field>, with
	 * hex-encoded values. Each value is saved as it arrives. When the reply carries
	 * VerifonDevInfo.Purge=OLD, stored entries whose file names were not touched by this reply are
	 * purged.
	 */
	protected void updateTranzDevInfo(Map map) {
		TranzDevInfos tranzInfos = hpMW.getTranzDevInfos();
		Iterator itr = map.keySet().iterator();
		String pref = "VerifonDevInfo.";
		Set filesToKeep = new HashSet();
		while(itr.hasNext()) {
			String key = (String) itr.next();
			if(!key.startsWith(pref)) continue;
			
			String[] parts = MWUtils.splitString(key, ".");
			if(parts.length != 4) continue;
			
			long compId = MWUtils.parseLong(parts[1], -1);
			if(compId == -1) continue;

			String serialNum = parts[2];
			String val = (String) map.get(key);

			TranzDevInfo tranz = tranzInfos.getTranzDevInfo(compId, serialNum);

			if(tranz == null) {
				tranz = tranzInfos.newTranzDevInfo(compId, serialNum);
			}

			tranz.addValue(parts[3], MWUtils.getHexByteArray(val));
			tranz.saveToFile();

			filesToKeep.add(tranz.getFileName());
		}
		
		if("OLD".equals(map.get("VerifonDevInfo.Purge"))) {
			mwLog.log("Server", "Purge OLD TranzDevInfo -"+filesToKeep.size());
			tranzInfos.purgeOldTranzDevInfos(filesToKeep);
		}
	}
	
	/**
	 * Does nothing when the reply has no TerminalTypes key.
	 */
	protected void updateTerminalTypes(Map map) {
		TerminalTypes terminalTypes = hpMW.getTerminalTypes();
		if(map.get("TerminalTypes") == null) return;
		terminalTypes.updateAvailableTerminalTypes((String)map.get("TerminalTypes"));
	}

	/**
	 * Keys are Company.<id>.<field> with hex values. Companies are created on first sight and
	 * saved after every field, and keys whose id does not parse as a number are skipped.
	 */
	protected void updateCompanies(Map map) {
		
		Companies companies = hpMW.getCompanies();
		Iterator itr = map.keySet().iterator();
		String pref = "Company.";
		while(itr.hasNext()) {
			String key = (String) itr.next();
			if(!key.startsWith(pref)) continue;
			
			String[] parts = MWUtils.splitString(key, ".");
			if(parts.length != 3) continue;
			
			long id = MWUtils.parseLong(parts[1], -1);
			if(id == -1) continue;
			
			String val = (String) map.get(key);
			
			Company company = companies.getCompany(id);

			if(company == null) {
				company = companies.newCompany(id);
			}

			company.addValue(parts[2], MWUtils.getHexByteArray(val));
			company.saveToFile();
		}
	}

	/**
	 * Each TerminalMessage.<msgId>.TermId key creates one message; its Type and Data are looked up
	 * by the same msgId and are null when absent.
	 */
	protected void processMessagesToTerminals(Map map) {
		String pref = "TerminalMessage.";
		
		Iterator itr = map.keySet().iterator();
		while(itr.hasNext()) {
			String key = (String) itr.next();
			if(!key.startsWith(pref)) continue;
			
			String[] parts = MWUtils.splitString(key, ".");
			if(parts.length != 3) continue;
			if(!parts[2].equalsIgnoreCase("TermId")) continue;
			
			String msgId = parts[1];
			String termId = (String)map.get(key);
			String type = (String) map.get("TerminalMessage."+msgId+".Type");
			String data = (String) map.get("TerminalMessage."+msgId+".Data");
			
			TerminalMessage tm = new TerminalMessage(msgId, termId, type, data);
			
			hpMW.addTerminalMessage(tm);
		}
	}

	/**
	 * Unlike companies, each account is built from new with newTempAccount, gathered by id string,
	 * and added to the store only once all its fields from this reply are set. Each id is also
	 * removed from the pending set, and that removal is what run uses to tell that the fetch
	 * succeeded.
	 */
	protected void updateAccounts(Map map) {
		Accounts accounts = hpMW.getAccounts();
		Map accountsToSave = new HashMap();
		Iterator itr = map.keySet().iterator();
		String pref = "Account.";
		while(itr.hasNext()) {
			String key = (String) itr.next();
			if(!key.startsWith(pref)) continue;
			
			String[] parts = MWUtils.splitString(key, ".");
			if(parts.length != 3) continue;
			
			long id = MWUtils.parseLong(parts[1], -1);
			if(id == -1) continue;
			
			String val = (String) map.get(key);
			
			Account account = (Account) accountsToSave.get(parts[1]);

			if(account == null) {
				account = accounts.newTempAccount(id);
				accountsToSave.put(parts[1], account);
			}

			account.addValue(parts[2], MWUtils.getHexByteArray(val));

			accountsToLoad.remove(id+"");
		}

		Iterator itr2 = accountsToSave.values().iterator();
		while(itr2.hasNext()) {
			Account account = (Account) itr2.next();
			accounts.addAccount(account);
		}
		
		if("OLD".equals(map.get("Accounts.Purge"))) {
			accounts.purgeOldAccounts();
		}
	}
	
	/**
	 * Fields are saved one value at a time, and each id seen is removed from costCentersToLoad,
	 * which ends run's retry for it.
	 */
	protected void updateCostCenters(Map map) {
		CostCenters costCenters = hpMW.getCostCenters();
		Iterator itr = map.keySet().iterator();
		String pref = "CostCenter.";
		while(itr.hasNext()) {
			String key = (String) itr.next();
			if(!key.startsWith(pref)) continue;
			
			String[] parts = MWUtils.splitString(key, ".");
			if(parts.length != 3) continue;
			
			long id = MWUtils.parseLong(parts[1], -1);
			if(id == -1) continue;
			
			String val = (String) map.get(key);
			
			CostCenter costCenter = costCenters.getCostCenter(id);

			if(costCenter == null) {
				costCenter = costCenters.newCostCenter(id);
			}

			costCenter.addValue(parts[2], MWUtils.getHexByteArray(val));
			costCenter.saveToFile();

			costCentersToLoad.remove(id+"");
		}
		
		if("OLD".equals(map.get("CostCenters.Purge"))) {
			costCenters.purgeOldCostCenters();
		}
	}
	
	/**
	 * Built like accounts: one new exception per id, added after all its fields are set. With
	 * CompanyExceptions.Purge=OLD, every stored exception whose id is not in this reply is
	 * deleted, so a purge reply with no CE keys removes them all. The yields give other threads a
	 * turn during long updates.
	 */
	protected void updateCompanyExceptions(Map map) {
		
		CompanyExceptions companyExceptions = hpMW.getCompanyExceptions();
		
		Map cesToSave = new HashMap();
		Iterator itr = map.keySet().iterator();
		String pref = "CE.";
		while(itr.hasNext()) {
			Thread.yield();
			
			String key = (String) itr.next();
			if(!key.startsWith(pref)) continue;
			
			String[] parts = MWUtils.splitString(key, ".");
			if(parts.length != 3) continue;
			
			long id = MWUtils.parseLong(parts[1], -1);
			if(id == -1) continue;
			
			String val = (String) map.get(key);
			
			CompanyException ce = (CompanyException) cesToSave.get(parts[1]);

			if(ce == null) {
				ce = companyExceptions.newCompanyException(id);
				cesToSave.put(parts[1], ce);
			}
			
			ce.addValue(parts[2], StringUtils.getHexByteArray(val));
		}
		
		itr = cesToSave.values().iterator();
		while(itr.hasNext()) {
			CompanyException ce = (CompanyException) itr.next();
			companyExceptions.addCompanyException(ce);

			Thread.yield();
		}
		
		if("OLD".equals(map.get("CompanyExceptions.Purge"))) {
			
			List cesToCheck = companyExceptions.getCompanyExceptions();
			for(int i=0;i<cesToCheck.size();i++) {
				
				CompanyException companyException = (CompanyException) cesToCheck.get(i);
				
				if(!cesToSave.containsKey(companyException.getId()+"")) {
					companyExceptions.deleteCompanyException(companyException);
					
					Thread.yield();
				}
			}
		}
	}
	
	/**
	 * Same pattern as cost centers, without a pending set; a Purge=OLD flag calls
	 * purgeOldPayCategories.
	 */
	protected void updatePayCategories(Map map) {
		PayCategories payCategories = hpMW.getPayCategories();
		Iterator itr = map.keySet().iterator();
		String pref = "PayCategory.";
		while(itr.hasNext()) {
			String key = (String) itr.next();
			if(!key.startsWith(pref)) continue;
			
			String[] parts = MWUtils.splitString(key, ".");
			if(parts.length != 3) continue;
			
			long id = MWUtils.parseLong(parts[1], -1);
			if(id == -1) continue;

			String val = (String) map.get(key);
			
			PayCategory payCategory = payCategories.getPayCategory(id);

			if(payCategory == null) {
				payCategory = payCategories.newPayCategory(id);
			}

			payCategory.addValue(parts[2], MWUtils.getHexByteArray(val));
			payCategory.saveToFile();
		}
		
		if("OLD".equals(map.get("PayCategories.Purge"))) {
			payCategories.purgeOldPayCategories();
		}
	}
	
	/**
	 * Runs only when NumAvailableDevices is present; devices are numbered from 1 to N. A device
	 * with none of the three badge flags set to "1" falls back to badge 1. Accounts and cost
	 * centers that a device references but that are not stored locally are queued for fetching.
	 */
	protected void updateAvailableDevices(Map map) {

		String numDevicesS = (String) map.get("NumAvailableDevices");
		if(numDevicesS == null) return;
		
		ArrayList availableDevices = new ArrayList();

		int numDevices = MWUtils.parseInt(numDevicesS, 0);
		if(numDevices > 0) {
			
			for(int i=1;i<=numDevices;i++) {
				
				long deviceId = MWUtils.parseLong((String) map.get("Terminal."+i+".Id"), -1);
				int type = MWUtils.parseInt((String) map.get("Terminal."+i+".Type"), -1);
				String externalId = (String) map.get("Terminal."+i+".ExternalId");

				boolean bUsebadge1 = MWUtils.equals("1", (String) map.get("Terminal."+i+".UseBadge1"));
				boolean bUsebadge2 = MWUtils.equals("1", (String) map.get("Terminal."+i+".UseBadge2"));
				boolean bUsebadge3 = MWUtils.equals("1", (String) map.get("Terminal."+i+".UseBadge3"));
				
				if(!bUsebadge1 && !bUsebadge2 && !bUsebadge3) {
					bUsebadge1 = true;
				}
				
				String name = (String) map.get("Terminal."+i+".Name");
				String timeZone = (String) map.get("Terminal."+i+".TZ");
				String allAccounts = (String) map.get("Terminal."+i+".Accounts");
				String allCostCenters = (String) map.get("Terminal."+i+".CostCenters");
				
				MWDeviceInfo devInfo = new MWDeviceInfo(deviceId, type, externalId, name, timeZone);
				availableDevices.add(devInfo);
				
				devInfo.setAccounts(allAccounts);
				devInfo.setCostCenters(allCostCenters);
				
				devInfo.setUseBadge1(bUsebadge1);
				devInfo.setUseBadge2(bUsebadge2);
				devInfo.setUseBadge3(bUsebadge3);
				
				long[] devAccounts = devInfo.getAccounts();
				for(int j = 0;devAccounts != null && j<devAccounts.length;j++) {
					if(hpMW.getAccounts().getAccount(devAccounts[j]) == null) {
						addAcountToLoad(devAccounts[j]);
					}
				}

				long[] devCostCenters = devInfo.getCostCenters();
				for(int j = 0;devCostCenters != null && j<devCostCenters.length;j++) {
					if(hpMW.getCostCenters().getCostCenter(devCostCenters[j]) == null) {
						addCostCenterToLoad(devCostCenters[j]);
					}
				}
				
				// see whether we have extra info
				String pref = "Terminal."+i+".ExtraInfo.";
				// Copies Terminal.<i>.ExtraInfo.<name> entries with the prefix removed, e.g.
				// Terminal.2.ExtraInfo.Foo becomes setValue("Foo", ...).
				Iterator itr = map.keySet().iterator();
				while(itr.hasNext()) {
					String key = (String) itr.next();
					if(!key.startsWith(pref)) continue;
					
					String extraInfoKey = key.substring(pref.length());
					String extraInfoVal = (String) map.get(key);
					
					devInfo.setValue(extraInfoKey, extraInfoVal);
				}
			}
		}
		

		// Each list is turned into a signature of toStringSimple() values joined by '|'. Any
		// difference, including a change of order, sets bResetDevices. On the first load the
		// current list is null, so no reset is flagged.
		List curAvailableDev = hpMW.getDeviceInfos();
		if(curAvailableDev != null) {
			
			StringBuffer sbCurSign = new StringBuffer();
			Iterator itr = curAvailableDev.iterator();
			while(itr.hasNext()) {
				MWDeviceInfo mwinf = (MWDeviceInfo) itr.next();
				sbCurSign.append(mwinf.toStringSimple()).append('|');
			}
			
			StringBuffer sbNewSig = new StringBuffer();
			itr = availableDevices.iterator();
			while(itr.hasNext()) {
				MWDeviceInfo mwinf = (MWDeviceInfo) itr.next();
				sbNewSig.append(mwinf.toStringSimple()).append('|');
			}
			
			if(!sbNewSig.toString().equals(sbCurSign.toString())) {
				mwLog.log("Server", "ResetDevices: "+sbNewSig+" : "+sbCurSign);
				bResetDevices = true;
			}
		}
		
		// The list is replaced every time the count key is present, even with zero devices.
		hpMW.setAllDeviceInfos(availableDevices);
	}

	/**
	 * Orders front-ends by ascending weight through subtraction; the rotation in getServerURL does
	 * not consult the weight.
	 */
	protected class PreferredFrontEnd implements Comparable {
		protected String server;
		protected int weight;
		protected int port;
		@Override
		public int compareTo(Object o) {
			return (this.weight-((PreferredFrontEnd)o).weight);
		}
	}
	
	/**
	 * Starts as the immutable empty list; getServerURL only removes and re-adds when size() > 0,
	 * so that list is never modified.
	 */
	protected List preferedFrontEnds = Collections.EMPTY_LIST;
	/**
	 * Cleared after more than 3 consecutive IO failures, and set again by any reply that could be
	 * read. While it is false, requests go to the configured IP.
	 */
	protected boolean bUsedPreferdFrontEnd = true;
	protected int numFailedRequests = 0;
	
	protected Object PREFERED_FRONT_END_LOCK = new Object();
	
	/**
	 * Entries are indexed from 0, unlike terminals, with defaults weight 1 and port 80. The whole
	 * list is swapped under the lock, so a reply whose count parses to 0 leaves no front-ends. A
	 * LinkedList makes the rotation's remove(0) and add cheap.
	 */
	protected void updatePreferedFrontEnds(Map map) {
		
		int numPrefs = MWUtils.parseInt((String) map.get("NumPreferredFrontEnds"), 0);
		
		List frontEnds = new LinkedList();
		for(int i=0;i<numPrefs;i++) {
			
			PreferredFrontEnd pfe = new PreferredFrontEnd();
			
			pfe.server = (String) map.get("PreferredFrontEndServer."+i);
			pfe.weight = MWUtils.parseInt((String) map.get("PreferredFrontEndWeight."+i), 1);
			pfe.port = MWUtils.parseInt((String) map.get("PreferredFrontEndPort."+i), 80);

			frontEnds.add(pfe);
		}

		synchronized(PREFERED_FRONT_END_LOCK) {
			preferedFrontEnds = frontEnds;
		}
	}
	
	/**
	 * Most settings are version counters. An action fires when the server value differs from the
	 * stored one and is > 0, and the new value is stored so it does not fire again. E.g. with
	 * stored RestartVersion 3 and Restart=4, the 4 is stored and bRestartSystem is set; a later
	 * Restart=4 does nothing. A change to 0 is stored silently.
	 */
	protected void updateSettings(Map map) {
		String settings = (String) map.get("Settings");
		if(settings == null) return;
		
		HashMap hSettings = new HashMap();
		MWUtils.toMap(hSettings, settings, '&', '=', true, false);
		
		boolean oldDebug = mwPrefs.isDebug();
		boolean newDebug = MWUtils.parseBoolean((String)hSettings.get("IsDebug"), oldDebug);
		if(oldDebug != newDebug) {
			mwPrefs.setDebug(newDebug);
		}

		int oldRestart = mwPrefs.getPrefInt("RestartVersion", 0);
		int newRestart = MWUtils.parseInt((String)hSettings.get("Restart"), oldRestart);
		if(oldRestart != newRestart) {
			mwPrefs.setPrefInt("RestartVersion", newRestart);
			if(newRestart > 0) {
				bRestartSystem = true;
			}
		}
		
		int oldSendLogs = mwPrefs.getPrefInt("SendLogsVersion", 0);
		int newSendLogs = MWUtils.parseInt((String)hSettings.get("SendLogs"), oldSendLogs);
		if(oldSendLogs != newSendLogs) {
			mwPrefs.setPrefInt("SendLogsVersion", newSendLogs);
			if(newSendLogs > 0) {
				bSendLogs = true;
			}
		}
		
		int oldReloadEmps = mwPrefs.getPrefInt("ReloadEmpsVersion", 0);
		int newReloadEmps = MWUtils.parseInt((String)hSettings.get("ReloadEmps"), oldReloadEmps);
		if(oldReloadEmps != newReloadEmps) {
			mwPrefs.setPrefInt("ReloadEmpsVersion", newReloadEmps);
			if(newReloadEmps > 0) {
				bReloadEmps = true;
			}
		}
		
		int oldReloadCostCenter = mwPrefs.getPrefInt("ReloadCostCentersVersion", 0);
		int newReloadCostCenter = MWUtils.parseInt((String)hSettings.get("ReloadCostCenter"), oldReloadCostCenter);
		if(oldReloadCostCenter != newReloadCostCenter) {
			mwPrefs.setPrefInt("ReloadCostCentersVersion", newReloadCostCenter);
			if(newReloadCostCenter > 0) {
				bReloadCostCenters = true;
			}
		}
		
		int oldReloadCode = mwPrefs.getPrefInt("ReloadCodeVersion", 0);
		int newReloadCode = MWUtils.parseInt((String)hSettings.get("ReloadCode"), oldReloadCode);
		if(oldReloadCode != newReloadCode) {
			mwPrefs.setPrefInt("ReloadCodeVersion", newReloadCode);
			if(newReloadCode > 0) {
				bReloadCode = true;
			}
		}
		
		int oldNumLogs = mwPrefs.getPrefInt("NumLogsToSend", 1);
		int newNumLogs = MWUtils.parseInt((String)hSettings.get("NumLogs"), oldNumLogs);
		if(oldNumLogs != newNumLogs) {
			mwPrefs.setPrefInt("NumLogsToSend", newNumLogs);
		}
		
		int oldFullUpdate = mwPrefs.getFullUpdateInterval();
		int newFullUpdate = MWUtils.parseInt((String)hSettings.get("FullUpd"), oldFullUpdate);
		// Interval changes are saved to preferences and flag a system reset, because the running
		// fields were copied in the constructor and are not updated here.
		if(oldFullUpdate != newFullUpdate) {
			mwPrefs.setFullUpdateInterval(newFullUpdate);
			bResetSystem = true;
		}
		
		int oldSmallUpdate = mwPrefs.getSmallUpdateInterval();
		int newSmallUpdate = MWUtils.parseInt((String)hSettings.get("SmallUpd"), oldSmallUpdate);
		if(oldSmallUpdate != newSmallUpdate) {
			mwPrefs.setSmallUpdateInterval(newSmallUpdate);
			bResetSystem = true;
		}
		
		if(hSettings.get("MWDesc") != null) {
			mwPrefs.setDescription(URLDecoder.decode((String)hSettings.get("MWDesc")));
		}

		String oldActiveDevices = hpMW.getActiveDevices();
		String newActiveDevices = (String)hSettings.get("ActiveDevices");
		// A missing ActiveDevices counts as "". When no value was known before, devices are always
		// reset on the first reply with settings.
		if(newActiveDevices == null) newActiveDevices = "";
		
		if(oldActiveDevices == null) {
			hpMW.setActiveDevices(newActiveDevices);
			mwLog.log("Server", "ResetDevices:oldActiveDevices=null");
			bResetDevices = true;
		}
		else if(!oldActiveDevices.equals(newActiveDevices)) {
			hpMW.setActiveDevices(newActiveDevices);
			mwLog.log("Server", "ResetDevices:oldActiveDevices<>newActiveDevices:"+oldActiveDevices+":"+newActiveDevices);
			bResetDevices = true;
		}
		
	}
	
	/**
	 * Stores local minus server time, e.g. local 1000500 and server 1000000 give 500. Blank or
	 * unparseable values leave the offset unchanged.
	 */
	protected void updateServerTime(Map map) {
		String serverTime = (String)map.get("ServerTime");
		if(MWUtils.isBlank(serverTime)) return;

		try {
			long lTime = Long.parseLong(serverTime);
			adjustTimeBy = System.currentTimeMillis() - lTime;
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * A parsed value is assigned even when it is -1, but only a value other than -1 is saved to
	 * preferences; text that does not parse leaves the current id as it is.
	 */
	protected void updateInstallationId(Map map) {
		String instId = (String)map.get("InstallationId");
		if(MWUtils.isBlank(instId)) return;
		
		try {
			myInstallationId = Long.parseLong(instId);
			if(myInstallationId != -1) {
				mwPrefs.setInstallationId(myInstallationId);
			}
		}
		catch(Exception e) {
		}
	}
	
	public String getServerURL() {
		String ipToUse = IP;
		int portToUse = port;
		if(!"localhost".equals(ipToUse) && !"127.0.0.1".equals(ipToUse) && !bSecure && portToUse != 443 &&  bUsedPreferdFrontEnd) {
			PreferredFrontEnd pfe = null;
			
			synchronized(PREFERED_FRONT_END_LOCK) {
				if(preferedFrontEnds.size() > 0) {
					pfe = (PreferredFrontEnd) preferedFrontEnds.remove(0);
					preferedFrontEnds.add(pfe);
				}
			}
			if(pfe != null) {
				ipToUse = pfe.server;
				portToUse = pfe.port;
			}
		}
		
		StringBuffer urlSB = new StringBuffer();
		if(!bSecure && portToUse != 443) {
			urlSB.append("http://");
		}
		else {
			urlSB.append("https://");
		}
		urlSB.append(ipToUse);
		urlSB.append(':');
		urlSB.append(portToUse);

		return urlSB.toString();
	}
	
	public String getURL() {
		return getServerURL()+processingPage;
	}

	/**
	 * -1 while no request is in flight; otherwise the start time in ms, read by ConnectionCheck.
	 */
	protected long timeCommunicationWithServerEstablished = -1;
	
	/**
	 * Synchronized, so only one request per instance runs at a time. The timestamp is set before
	 * and cleared after the request, under the watchdog lock, so a request that hangs keeps its
	 * start time visible to ConnectionCheck.
	 */
	private synchronized int sendMessagetToWebApps(Message msgToProcess) {
		synchronized(LOCK_CONNECTION_CHECK) {
			timeCommunicationWithServerEstablished = System.currentTimeMillis();
		}

		int res = _sendMessagetToWebApps(msgToProcess);
		
		if(hpMW.isDebug() && !MWUtils.equals(msgToProcess.getType(), "GET_SIMPLE_UPDATE")) {
			mwLog.log("Server", "TimeToProcess: "+(System.currentTimeMillis()-timeCommunicationWithServerEstablished)); 
		}
		synchronized(LOCK_CONNECTION_CHECK) {
			timeCommunicationWithServerEstablished = -1;
		}
		return res;
	}

	String myIP = null;
	/**
	 * Cached after the first call; when the lookup fails, "" is cached and the lookup is never
	 * retried.
	 */
	public String getMyIP() {
		if(myIP != null) return myIP;
		
		try {
			InetAddress ia = InetAddress.getLocalHost();
			myIP = ia.getHostAddress();
		}
		catch (Exception e) {
			myIP = "";
		}

		return myIP;
	}

	String myTZ = null;
	/**
	 * Captures the JVM default time zone id on the first call and keeps it afterwards.
	 */
	protected String getMyTZ() {
		if(myTZ != null) return myTZ;
		
		myTZ = TimeZone.getDefault().getID();
		
		return myTZ;
	}
	
	/**
	 * Saves the whole reply map, File.* entries included, as a Properties file. Failures are only
	 * logged.
	 */
	public void saveResults(Map m, String fileName) {
		try {
			Properties p = new Properties();
			p.putAll(m);
			FileOutputStream out = new FileOutputStream(fileName);
			p.store(out, "Last Good Configuration");
			out.close();
		}
		catch (Exception e) {
			mwLog.error("Server", "StartupProperties", e);
		}
	}

	/**
	 * Returns the Properties directly, since it is a Map of strings. Any failure, such as the file
	 * not existing yet, is logged and returns an empty map, which run checks with size() > 0.
	 */
	public Map loadResults(String fileName) {
		try {
			Properties p = new Properties();
			FileInputStream in = new FileInputStream(fileName);
			p.load(in);
			in.close();
			return p;
		}
		catch (Exception e) {
			mwLog.error("Server", "StartupProperties", e);
			return Collections.EMPTY_MAP;
		}
	}
	
	/**
	 * Posts one form request and returns PROCESSED on an OK reply or an ignored error code. It
	 * returns ERROR_SERVER_SIDE on any other error reply, including one without an ErrorCode,
	 * which falls through to the end. An IOException gives ERROR_IO and any other Throwable gives
	 * ERROR_GENERAL. An OK reply is applied through processMessages before returning.
	 */
	private int _sendMessagetToWebApps(Message msgToProcess) {

        String url = null;
        
		if(!MWUtils.equals(msgToProcess.getType(), "GET_SIMPLE_UPDATE")) {
			mwLog.log("Server", "Message: " + msgToProcess.getType());
		}
        
		if(hpMW.isDebug()) {
	        if(msgToProcess.getId() != -1) {
	        	mwLog.log("Server", "Message Info: " + msgToProcess.toExtString());
	        }
		}
        
		url = getURL();
        
		try {
			URL u = new URL(url);

			URLConnection uConn = u.openConnection();
			
			// Proxy credentials are sent as a Basic Proxy-Authorization header (base64 of
			// user:password) on every request while a proxy is configured.
			if(mwPrefs.getProxyPort() > 0 && !MWUtils.isBlank(mwPrefs.getProxyServer())) {
				String encoded = Base64.byteArrayToBase64((mwPrefs.getProxyUser()+":"+mwPrefs.getProxyPassword()).getBytes());
				uConn.setRequestProperty("Proxy-Authorization", "Basic "+encoded);
			}
			
			// Enabling output makes the HTTP connection send the form body as a POST.
			uConn.setDoOutput(true);
			uConn.setRequestProperty ( "Content-Type", "application/x-www-form-urlencoded" );

			PrintWriter out = new PrintWriter(uConn.getOutputStream());
			
			out.print("Command=" + msgToProcess.getType());
			out.print("&CompName=" + Encoder.URL.encode(compId));
			out.print("&PWD=" + Encoder.URL.encode(password));
			out.print("&Version=" + HandPunchMW.VERSION);

			if(myGeneratedId != null) {
				out.print("&ExternalId=" + myGeneratedId);
			}

			if(myInstallationId != -1) {
				out.print("&InstallationId=" + myInstallationId);
			}
			
			if(msgToProcess.getId() != -1) {
				out.print("&MessageId=" + msgToProcess.getId());
			}
			
			out.print("&MyIP=" + Encoder.URL.encode(getMyIP()));
			out.print("&MyTZ=" + Encoder.URL.encode(getMyTZ()));
			out.print("&MyTime=" + System.currentTimeMillis());
			out.print("&MyStartTime=" + HandPunchMW.getSystemStartTime());
			
			// Message data values are sent as hex and then URL-encoded; the keys are written as
			// they are.
			HashMap hm = msgToProcess.getData();
			Iterator itr = hm.keySet().iterator();
			while(itr.hasNext()) {
				String key = (String) itr.next();
				byte[] b = (byte[])hm.get(key);
				out.print("&" + key + "=" + Encoder.URL.encode(MWUtils.getHexString(b)));
			}
			
			// next send the time of communication
			List devInfos = hpMW.getDeviceInfos();
			// Adds TC.<deviceId>=<time> only for devices that have connected at least once (time >
			// 0).
			for(int i=0;devInfos != null && i<devInfos.size();i++) {
				MWDeviceInfo devInfo = (MWDeviceInfo) devInfos.get(i);
				if(devInfo.getLastTimeConnectedToTerminal() > 0) {
					out.print("&TC."+devInfo.getId()+"=" + devInfo.getLastTimeConnectedToTerminal());
				}
			}
			
			out.flush();
			out.close();
			
		    HashMap allServerMessages = new HashMap();
		     
		    String res = getServerResponse(msgToProcess, uConn.getInputStream(), allServerMessages);
		    
		    // Any reply that could be read, even an error reply, resets the failure count and
		    // turns preferred front-ends back on.
		    numFailedRequests = 0;
    		bUsedPreferdFrontEnd = true;
    		
	        if("OK".equals(res)) {
	    		updateConnectionStatus(true, "");
	    		processMessages(allServerMessages);

	    		// Only full-update replies are saved as the startup fallback that run replays when
	    		// no device list is available.
	    		if(MWUtils.equals(msgToProcess.getType(), FULL_UPDATE_MSG.getType())) {
	    			saveResults(allServerMessages, "StartupProperties.dat");
	    		}
	    		return PROCESSED;
	        }
	        
	        if("ERROR".equals(res)) {
	        	String errorCode = (String) allServerMessages.get("ErrorCode"); 
	        	
	        	// Only these four codes change the status text; other codes leave the current
	        	// connection status as it was.
	        	if("NO_SUCH_COMPANY".equals(errorCode)) {
	        		updateConnectionStatus(false, "Invalid Company");
	        	}
	        	else if("FUNCTIONALITY_NOT_ENABLED".equals(errorCode)) {
	        		updateConnectionStatus(false, "Functionality Not Enabled");
	        	}
	        	else if("INVALID_REMOTE_PASSWORD".equals(errorCode)) {
	        		updateConnectionStatus(false, "Invalid Password");
	        	}
	        	else if("INVALID_INSTALLATION".equals(errorCode)) {
	        		updateConnectionStatus(false, "Invalid Installation");
	        	}
	        	
	        	String whatToDisp = msgToProcess.getType()+": "+msgToProcess.toString();
	        	if(errorCode != null) {
	        		if(errorsToIgnore.contains(errorCode)) {
		        		mwLog.error("Server", "Processed w/ Error: "+errorCode +" ("+whatToDisp+")");
	        			return PROCESSED; // ignore this error
	        		}
	        		else {
		        		mwLog.error("Server", "Could not Process: "+errorCode +" ("+whatToDisp+")");
	        			return ERROR_SERVER_SIDE;
	        		}
	        	}
	        }

	        mwLog.error("Server", "Invalid Response: "+res+", "+msgToProcess.toExtString());
		}
		catch (IOException e) {
			// The fourth consecutive IO failure (count 4 > 3) turns off the preferred front-ends,
			// so the next URL uses the configured IP.
			numFailedRequests++;
			if(numFailedRequests > 3) {
				bUsedPreferdFrontEnd = false;
			}
			updateConnectionStatus(false, "Could Not Connect To The Server ("+url+")");
        	mwLog.error("Server", "Communication error with server: "+msgToProcess.toExtString(), e);
    		return ERROR_IO;
		}
		catch (Throwable e) {
			updateConnectionStatus(false, "Internal Issue: "+msgToProcess.toExtString());

			mwLog.error("Server", "Internal exception", e);

			return ERROR_GENERAL;
		}

		mwLog.error("Server", "Invalid response from server: "+msgToProcess.toExtString());
		return ERROR_SERVER_SIDE;
	}
	
	
	/**
	 * Runs the Windows attrib -R command on a ProcessCmdThread to clear the read-only attribute.
	 * It polls every 200 ms for up to 2000 ms; after that it calls stopAll on every pass, without
	 * sleeping, until the thread reports that it has stopped.
	 */
	public void resetReadOnlyFlag(File newFile) {
		
		String sCmd = "attrib -R \""+newFile.getAbsolutePath()+"\"";
		ProcessCmdThread pcmd = new ProcessCmdThread(sCmd);
		
		pcmd.bRunning = true; // set before the thread starts, so the wait below does not end at once
		pcmd.start();
		
		long t = System.currentTimeMillis();
		while(pcmd.bRunning) {
			if(System.currentTimeMillis() - t < 2000) {
				try {
					Thread.sleep(200);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			else {
				pcmd.stopAll();
			}
		}
	}
}

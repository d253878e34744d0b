/*
 * Runs a background thread that asks the host to check for a new version once on a Saturday during
 * the 5 AM hour, and also sends that request whenever it receives a DO_CHECKUPDATE message. init
 * stores the host, logger, preferences and device info and then starts the thread, so it must run
 * before sendMessage or any logging call. The thread wakes every ten minutes and compares the
 * current time with a last-run timestamp kept in preferences under a key built from the prefix and
 * the device id. stopRunning clears the thread's flag and interrupts its sleep so that the loop
 * ends.
 */
package zeyt.mw.terms.funcs;

import java.util.Calendar;
import java.util.Date;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.Message;

public class AutomaticUpdate implements MWDevice {

	/*
	 * CONFIG:
	 * prefix_ID_LAST_RUN
	 */
	
	protected MWDeviceInfo devInfo;
	
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	protected boolean runAgain = false;
	
	protected CheckThread checkThread = null;

	protected String messageFullName = "Automatic Update";
	protected String prefix;
	protected String logPrefix = "AutomaticUpdate";
	protected String threadName = "AutomaticUpdate";
	
	public AutomaticUpdate() {
		prefix = "AUTOMATICUPDATE";
	}
	
	/*
	 * MWDevice
	 */
	
	@Override
	public Object sendMessage(String messageType, String data) {
		
		log(messageFullName + " Message received: " + messageType);
		
		try {
			
			if ("DO_CHECKUPDATE".equals(messageType)) {
				
				Message m = new Message(hpMW, "CHECK_VERSION");
				hpMW.getWebAppsConnection().sendUrgentMessage(m);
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
	
	/**
	 * Stores the collaborators before starting the thread, because the thread reads mwPrefs and
	 * devInfo as soon as it runs.
	 */
	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		
		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		
		// Start the thread
		checkThread = new CheckThread();
		// The device id in the thread name separates threads when several devices of this kind are
		// running.
		checkThread.setName("CheckThread-" + threadName + ": " + devInfo.getId());
		checkThread.start();

		return true;
	}
	
	protected class CheckThread extends Thread {
    	
    	/**
    	 * Sleeping inside this private lock holds only a monitor that no other code here uses.
    	 */
    	private Object SLEEP_LOCK = new Object();
    	
    	protected boolean bRunning = true;
    	
    	public void stopRunning() {
    		bRunning =false;
    	}
    	
    	public CheckThread() {

		}
    	
    	@Override
    	public void run() {
    		
    		// 1000 * 60 * 10 = 600000 ms, which gives six wake-ups in each hour.
    		long interval = 1000 * 60 * 10;
    		// Read once when the thread starts and then kept in memory; the default of 0 (the
    		// epoch) means the first Saturday 5 AM hour after install triggers a run.
    		long lastRun = mwPrefs.getPrefLong(prefix + "_" + devInfo.getId() + "_LAST_RUN", 0);
    		
    		while (bRunning && !isInterrupted()) {
    			if (!bRunning || isInterrupted()) return;
    			try {
    				
    				// Request a version check once on Saturdays during the 5 AM hour
    				try {
    					
    					Calendar currentTime = Calendar.getInstance();
    					currentTime.setTime(new Date());
    					
    					Calendar lastDayRun = Calendar.getInstance();
    					lastDayRun.setTimeInMillis(lastRun);
    					
    					// Several wake-ups fall inside the 5 AM hour, but only the first of them
    					// matches: it stores today as lastRun, so the next wake-up ten minutes
    					// later sees the same day and year and skips. Comparing the year as well
    					// keeps a run from being skipped when the last run fell on the same day
    					// number of an earlier year.
    					if (currentTime.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
    							&& (currentTime.get(Calendar.DAY_OF_YEAR) != lastDayRun.get(Calendar.DAY_OF_YEAR)
    									|| currentTime.get(Calendar.YEAR) != lastDayRun.get(Calendar.YEAR))
    							
    							&& currentTime.get(Calendar.HOUR_OF_DAY) == 5) {
    						
    						lastRun = new Date().getTime();
    						
    						// The timestamp is saved before the message is sent, so if sending
    						// fails that Saturday is not retried.
    						mwPrefs.setPrefLong(prefix + "_" + devInfo.getId() + "_LAST_RUN", lastRun);
    						
    						Message m = new Message(hpMW, "CHECK_VERSION");
    	    				hpMW.getWebAppsConnection().sendUrgentMessage(m);
    						
    					}
    					
    				} catch (Exception e) {
    					// The error is logged and the loop goes on, so a failed check does not
    					// stop the thread.
    					error("", e);
    				}
    				
    			} finally {
    				// The sleep sits in finally so that the thread waits out the interval even
    				// after an exception and does not spin.
    				try {
    					synchronized (SLEEP_LOCK) {
    						sleep(interval);
    					}
    				} catch (InterruptedException e) {
    					// An interrupt from stopRunning lands here and ends the thread at once,
    					// without waiting for the flag to be checked.
    					return;
    				}
    			}
    		}
			
    	}
    	
	}
	
	/**
	 * Logs only when the host has debug turned on.
	 */
	public void debug(String msg) {
		if (hpMW.isDebug()) { log(msg); }
	}
	
	/**
	 * Each log line is tagged with logPrefix and the device name, so devInfo must be set by init
	 * first.
	 */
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

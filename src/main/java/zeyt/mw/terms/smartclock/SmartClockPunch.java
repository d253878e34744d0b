/*
 * Drives a time clock over a line-based text link, reading its time, records, employees and bells
 * and writing its time, settings, badges and code tables. Each public operation connects through
 * the subclass, selects the reader by sending "S" plus the two-digit reader id and checks that the
 * clock echoes it, then trades short commands for one-line replies. Every exchange goes through
 * _sendMessage on the shared in and out streams. Setting and listing operations also send "P"
 * expecting "W" and then "1234" expecting "A" before their commands, and most of them finish with
 * "A" then "X".
 */
package zeyt.mw.terms.smartclock;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import zeyt.mw.BellInfo;
import zeyt.mw.CostCenter;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

/**
 * Subclasses supply the link: connect returns true once in and out are usable, and a false result
 * makes each operation return its failure value of null, false, -1 or "?".
 */
public abstract class SmartClockPunch {
	/**
	 * The constructor replaces this default with the reader number padded to two digits, so rId 3
	 * gives "03", and the select command "S03" must come back unchanged.
	 */
	protected String readerId = "00";
	protected String myName = "";
	protected HandPunchMW hpMW;

	public SmartClockPunch(HandPunchMW hp, int rId, String name) {
		readerId = MWUtils.leftPad(rId + "", 2, '0');
		hpMW = hp;
		myName = name;
	}

	/**
	 * The "SmartClockPunch-" prefix plus the name tags every line from this clock in the shared
	 * log.
	 */
	public void log(String msg) {
		hpMW.getLog().log("SmartClockPunch-" + myName, msg);
	}

	/**
	 * Only logs when the owner is in debug mode; _sendMessage uses it to trace each command and
	 * reply.
	 */
	public void debug(String msg) {
		if (hpMW.isDebug())
			log(msg);
	}

	public abstract String getDevId();

	// Send message
	// if numToRead is 0, then return string is null
	protected synchronized String _sendMessage(String msg, int numToRead)
			throws Exception {
		// Callers are synchronized on the same object as this method, so one command and its reply
		// finish before the next exchange starts.
		debug("To Clock: " + msg);
		out.write(msg.getBytes(), 0, msg.length());
		// A carriage return (13) ends each command, and the clock's replies end the same way.
		out.write(13);
		out.flush();
		// Zero is used for commands whose reply is not read, such as "A", "X", "R" and the time
		// command.
		if (numToRead == 0)
			return null;
		// numToRead caps how many bytes are kept, and a carriage return ends the reply sooner.
		byte[] res = new byte[1024];
		int curByte = 0;
		while (curByte < numToRead) {
			int r = in.read();
			if (r < 0)
				throw new EOFException("Link closed by the clock");
			byte b = (byte) r;
			// A leading carriage return is skipped and one after data ends the reply. For example,
			// with bytes 13 'S' '0' '3' 13 and numToRead 3, the first 13 is skipped and "S03"
			// fills the count, which leaves the final 13 in the stream for the next call to skip.
			if (b == 13)
				if (curByte == 0)
					continue;
				else
					break;
			res[curByte++] = b;
		}
		// Only the filled part of the buffer becomes the reply, decoded with the platform default
		// charset.
		byte[] finalRes = new byte[curByte];
		for (int i = 0; i < curByte; i++)
			finalRes[i] = res[i];
		String ret = new String(finalRes);
		debug("From Clock: " + ret);
		return ret;
	}

	public abstract boolean connect();

	public abstract void disconnect();

	/**
	 * Left null here, so a subclass must assign both before any exchange runs.
	 */
	protected InputStream in = null;
	protected OutputStream out = null;

	public synchronized String getTime() throws Exception {
		if (connect()) {
			// A select reply that differs from "S" plus the reader id gives null.
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, "S" + readerId)) {
				return null;
			}

			// The first ten reply characters are read as two-digit YY MM DD hh mm and reordered,
			// so "2403150930" becomes "03/15/24 09:30". Under ten characters gives "?".
			String time = _sendMessage("?", 12);
			if (time.length() < 10)
				return "?";
			return time.substring(2, 4) + "/" + time.substring(4, 6)
					+ "/" + time.substring(0, 2) + " " + time.substring(6, 8)
					+ ":" + time.substring(8, 10);
		}
		return null;
	}

	public synchronized String getVersion() throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, "S" + readerId)) {
				return null;
			}

			// "W" and then "A" must come back, or null is returned before the version is asked
			// for.
			resp = _sendMessage("P", 1);
			if (!MWUtils.equals(resp, "W"))
				return null;

			resp = _sendMessage("1234", 1);
			if (!MWUtils.equals(resp, "A"))
				return null;

			// Up to 15 reply characters are returned unparsed, and "A" and "X" go out afterwards
			// with no reply read.
			String v = _sendMessage("V", 15);
			_sendMessage("A", 0);
			_sendMessage("X", 0);
			return v;
		}
		return null;
	}

	public synchronized String getNumTransactions() throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, "S" + readerId)) {
				return null;
			}

			// Counts records by asking for the first with "D" and then the next with "A". Any
			// reply longer than five characters counts as one, so a short reply such as "E" ends
			// the count. A failed connect gives "?" here, unlike the other getters.
			int numTrans = 0;
			resp = _sendMessage("D", 1000);
			while (resp.length() > 5) {
				numTrans++;
				resp = _sendMessage("A", 1000);
			}
			return numTrans + "";
		}

		return "?";
	}

	public synchronized String getAllTransactions() throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, "S" + readerId)) {
				return null;
			}

			StringBuffer ret = new StringBuffer();
			int numTrans = 0;
			resp = _sendMessage("D", 1000);
			// Collects records until a reply starts with "E", joining them one per line.
			while (resp != null && !resp.startsWith("E")) {
				ret.append(resp).append('\n');
				numTrans++;
				resp = _sendMessage("A", 1000);
			}

			return ret.toString();
		}
		return null;
	}

	public synchronized boolean resetTransactionsIfDigestedTo(String digest)
			throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, "S" + readerId)) {
				return false;
			}

			StringBuffer ret = new StringBuffer();
			int numTrans = 0;
			resp = _sendMessage("D", 1000);
			while (resp != null && !resp.startsWith("E")) {
				ret.append(resp).append('\n');
				numTrans++;
				resp = _sendMessage("A", 1000);
			}

			// The clock is cleared with "R" only when the caller's digest matches a digest of the
			// records read just now. Records added since the caller read them change the text, so
			// the digests differ and nothing is reset.
			String newDigest = MWUtils.digest(ret.toString());
			if (MWUtils.equals(digest, newDigest)) {
				resp = _sendMessage("R", 0);
				return true;
			} else
				return false;
		}
		return false;
	}

	public synchronized boolean sendSettings(MWDeviceInfo devInfo)
			throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, "S" + readerId)) {
				return false;
			}

			resp = _sendMessage("P", 1);
			if (!MWUtils.equals(resp, "W"))
				return false;

			resp = _sendMessage("1234", 1);
			if (!MWUtils.equals(resp, "A"))
				return false;

			// Each setting must be answered "A". The first other reply returns false at once, so
			// the later settings are not sent.
			boolean bAmPm = devInfo.getValue("SMART_CLOCK_TIME_AM_PM", false);
			resp = _sendMessage(bAmPm ? "DTH=1" : "DTH=0", 1);
			if (!MWUtils.equals(resp, "A"))
				return false;

			boolean bCollectMoney = devInfo.getValue(
					"SMART_CLOCK_COLLECT_MONEY", false);
			resp = _sendMessage(bCollectMoney ? "FF51=1" : "FF51=0", 1);
			if (!MWUtils.equals(resp, "A"))
				return false;

			if (bCollectMoney) {
				resp = _sendMessage("FF52=1", 1);
				if (!MWUtils.equals(resp, "A"))
					return false;

				String moneyPrompt = devInfo.getValue(
						"SMART_CLOCK_COLLECT_MONEY_PROMPT", "Enter Amount");
				// The money prompt is sent upper-cased.
				resp = _sendMessage("H51=" + moneyPrompt.toUpperCase(), 1);
				if (!MWUtils.equals(resp, "A"))
					return false;

				resp = _sendMessage("H54=SWIPE BADGE", 1);
				if (!MWUtils.equals(resp, "A"))
					return false;
			}

			// Create and send the bell info
			String bellInfo = devInfo.getValue("SMART_CLOCK_BELLS", "");
			List bellCommands = new ArrayList();
			List bells = BellInfo.parseBellData(bellInfo);
			// Bells are sorted here, and their commands are sorted again as strings below; after
			// "TB=" each command starts with hhmm, so string order is time order.
			Collections.sort(bells);
			for (int i = 0; i < bells.size(); i++) {
				final BellInfo bell = (BellInfo) bells.get(i);

				String hour = MWUtils.leftPad(bell.getHour() + "", 2, '0');
				String min = MWUtils.leftPad(bell.getMinute() + "", 2, '0');
				byte dow = (byte) bell.getWeekDays();
				String dur = MWUtils.leftPad(bell.getDuration() + "", 2, '0');

				// Each command is "TB=" + hhmm + day mask in hex + two-digit duration, so 7:05
				// with duration 5 gives "TB=0705", then the mask, then "05".
				String s = "TB=" + hour + min;

				// Reverse day of week bits!!
				boolean bSun = MWUtils.isBitSet(dow, 0);
				boolean bMon = MWUtils.isBitSet(dow, 1);
				boolean bTue = MWUtils.isBitSet(dow, 2);
				boolean bWed = MWUtils.isBitSet(dow, 3);
				boolean bThu = MWUtils.isBitSet(dow, 4);
				boolean bFri = MWUtils.isBitSet(dow, 5);
				boolean bSat = MWUtils.isBitSet(dow, 6);

				// Bit 0 (Sunday) gets weight 64 and bit 6 (Saturday) gets weight 1, so only Sunday
				// and Saturday set gives 65.
				int newDow = 0;
				newDow += bSun ? 64 : 0;
				newDow += bMon ? 32 : 0;
				newDow += bTue ? 16 : 0;
				newDow += bWed ? 8 : 0;
				newDow += bThu ? 4 : 0;
				newDow += bFri ? 2 : 0;
				newDow += bSat ? 1 : 0;

				s += MWUtils.getHexString((byte) newDow);
				s += dur;

				bellCommands.add(s);
			}
			Collections.sort(bellCommands);

			// "A" and "N" both count as accepted for "MB=50". The "TBR" reply is not checked, but
			// every bell command must then be answered "A".
			resp = _sendMessage("MB=50", 1);

			if (!MWUtils.equals(resp, "A") && !MWUtils.equals(resp, "N"))
				return false;

			resp = _sendMessage("A", 0);
			resp = _sendMessage("TBR", 1);

			for (int i = 0; i < bellCommands.size(); i++) {
				String bell = (String) bellCommands.get(i);
				resp = _sendMessage(bell, 1);
				if (!MWUtils.equals(resp, "A")) {
					_sendMessage("A", 0);
					_sendMessage("X", 0);
					return false;
				}
			}

			// "A" then "X" ends the exchange after the last bell.
			_sendMessage("A", 0);
			_sendMessage("X", 0);
			return true;
		}
		return false;
	}

	public synchronized int getMaxNumEmployees() throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, "S" + readerId)) {
				return -1;
			}

			resp = _sendMessage("P", 1);
			if (!MWUtils.equals(resp, "W"))
				return -1;

			resp = _sendMessage("1234", 1);
			if (!MWUtils.equals(resp, "A"))
				return -1;

			// A reply that isn't a number, or any failed step, gives -1.
			String v = _sendMessage("ME", 15);
			_sendMessage("A", 0);
			_sendMessage("X", 0);

			return MWUtils.parseInt(v, -1);
		}
		return -1;
	}

	public synchronized String getAllEmployees() throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, "S" + readerId)) {
				return null;
			}

			resp = _sendMessage("P", 1);
			if (!MWUtils.equals(resp, "W"))
				return null;

			resp = _sendMessage("1234", 1);
			if (!MWUtils.equals(resp, "A"))
				return null;

			StringBuffer ret = new StringBuffer();
			int numTrans = 0;
			// Like the record count, rows follow "TEC" and each "A" until a reply is five
			// characters or shorter. Each row is kept, one per line.
			resp = _sendMessage("TEC", 1000);
			while (resp.length() > 5) {
				ret.append(resp).append('\n');
				numTrans++;
				resp = _sendMessage("A", 1000);
			}
			_sendMessage("A", 0);
			_sendMessage("X", 0);

			return ret.toString();
		}
		return null;
	}

	public synchronized int getMaxNumBells() throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, "S" + readerId)) {
				return -1;
			}

			resp = _sendMessage("P", 1);
			if (!MWUtils.equals(resp, "W"))
				return -1;

			resp = _sendMessage("1234", 1);
			if (!MWUtils.equals(resp, "A"))
				return -1;

			// Same login and parsing as getMaxNumEmployees, with "MB" in place of "ME".
			String v = _sendMessage("MB", 15);
			_sendMessage("A", 0);
			_sendMessage("X", 0);

			return MWUtils.parseInt(v, -1);
		}
		return -1;
	}

	public synchronized String getAllBells() throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, "S" + readerId)) {
				return null;
			}

			resp = _sendMessage("P", 1);
			if (!MWUtils.equals(resp, "W"))
				return null;

			resp = _sendMessage("1234", 1);
			if (!MWUtils.equals(resp, "A"))
				return null;

			StringBuffer ret = new StringBuffer();
			int numTrans = 0;
			// Rows follow "TBC" and each "A" until a reply is five characters or shorter.
			resp = _sendMessage("TBC", 1000);
			while (resp.length() > 5) {
				ret.append(resp).append('\n');
				numTrans++;
				resp = _sendMessage("A", 1000);
			}
			_sendMessage("A", 0);
			_sendMessage("X", 0);

			return ret.toString();
		}
		return null;
	}

	public synchronized boolean hereIsTime(String timeZone) throws Exception {
		Date curDate = new Date();

		// "EST" becomes the America/New_York zone so daylight time is applied.
		// TimeZone.getTimeZone falls back to GMT for an id it does not know.
		if (timeZone.equals("EST"))
			timeZone = "America/New_York";

		Calendar c = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
		log("hereIsTime:currentTimeMillis = " + System.currentTimeMillis());
		log("hereIsTime:TimezoneOffset = " + c.get(Calendar.ZONE_OFFSET));
		
		log("hereIsTime:TZ = " + timeZone);
		
		curDate.setTime(System.currentTimeMillis());
		
		c.setTime(curDate);

		String msg = "T7";
		// The time command is "T7" + YYMMDDhhmmss, and Calendar months start at 0, hence the +1.
		// For example, 15 March 2024 09:30:05 gives "T7240315093005".
		int year = c.get(Calendar.YEAR) - 2000;
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hr = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);

		msg += MWUtils.leftPad(Integer.toString(year), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(month), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(day), 2, '0');

		msg += MWUtils.leftPad(Integer.toString(hr), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(min), 2, '0');
		msg += MWUtils.leftPad(Integer.toString(sec), 2, '0');

		// The time is taken before connecting, and no reply to the time command is read.
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, "S" + readerId)) {
				return false;
			}

			_sendMessage(msg, 0);

			return true;
		}

		return false;
	}

	/**
	 * Not synchronized itself; it is only called from uploadEmployees, which already holds the
	 * lock.
	 */
	protected boolean uploadEmployees_Login() throws Exception {
		String resp = _sendMessage("S" + readerId, 3);
		if (!MWUtils.equals(resp, "S" + readerId)) {
			return false;
		}

		resp = _sendMessage("P", 1);
		if (!MWUtils.equals(resp, "W"))
			return false;

		resp = _sendMessage("1234", 1);
		if (!MWUtils.equals(resp, "A"))
			return false;
		return true;
	}

	public synchronized boolean uploadEmployees(List badges) throws Exception {
		if (connect()) {
			if (!uploadEmployees_Login())
				return false;

			// "A" and "N" both count as accepted for "ME=1500". The "TER" reply is not checked.
			String resp = _sendMessage("ME=1500", 1);
			if (!MWUtils.equals(resp, "A") && !MWUtils.equals(resp, "N"))
				return false;

			resp = _sendMessage("A", 0);
			resp = _sendMessage("TER", 1);

			// Allows 5 restarts, each of which sends the refused badge again. A sixth "N" ends the
			// upload with false.
			int numTries = 5;
			for (int i = 0; i < badges.size(); i++) {
				String badge = (String) badges.get(i);
				// Each badge goes out with the same fixed suffix and must be answered "A" or "N".
				// Any other reply ends the upload with false.
				resp = _sendMessage("TE=" + badge
						+ "000023590000000000000000000000000000000", 1);
				if (MWUtils.equals(resp, "N")) {
					if (numTries <= 0) {
						_sendMessage("A", 0);
						_sendMessage("X", 0);
						return false;
					}

					numTries--;

					// Re-start
					_sendMessage("A", 0);
					_sendMessage("X", 0);
					// wait needs this object's monitor, which the synchronized method already
					// holds, and the pause lasts up to 500 ms before logging in again.
					synchronized (this) {
						log("Waiting 500ms...");
						this.wait(500);
					}

					if (!uploadEmployees_Login())
						return false;
					// Stepping back makes the loop resend the refused badge after the new login.
					i--;
				} else if (!MWUtils.equals(resp, "A")) {
					_sendMessage("A", 0);
					_sendMessage("X", 0);
					return false;
				}
			}

			_sendMessage("A", 0);
			_sendMessage("X", 0);
			return true;
		}
		return false;
	}

	public synchronized boolean uploadCodes(MWDeviceInfo devInfo)
			throws Exception {
		if (connect()) {
			String resp = _sendMessage("S" + readerId, 3);
			if (!MWUtils.equals(resp, "S" + readerId)) {
				return false;
			}

			resp = _sendMessage("P", 1);
			if (!MWUtils.equals(resp, "W"))
				return false;

			resp = _sendMessage("1234", 1);
			if (!MWUtils.equals(resp, "A"))
				return false;

			// The size commands for all three tables accept "A" or "N", while the "TTnR" replies
			// that follow are not checked.
			resp = _sendMessage("MT1=2000", 1);
			if (!MWUtils.equals(resp, "A") && !MWUtils.equals(resp, "N"))
				return false;

			resp = _sendMessage("A", 0);
			resp = _sendMessage("TT1R", 1);

			resp = _sendMessage("MT2=2000", 1);
			if (!MWUtils.equals(resp, "A") && !MWUtils.equals(resp, "N"))
				return false;

			resp = _sendMessage("A", 0);
			resp = _sendMessage("TT2R", 1);

			resp = _sendMessage("MT3=2000", 1);
			if (!MWUtils.equals(resp, "A") && !MWUtils.equals(resp, "N"))
				return false;

			resp = _sendMessage("A", 0);
			resp = _sendMessage("TT3R", 1);

			// A nonzero type enables that level. The type minus one picks which cost-center tree
			// index is uploaded for it, so type 2 selects tree index 1.
			int level1CC = devInfo.getValue("SMART_CLOCK_CC1_TYPE", 0);
			int level2CC = devInfo.getValue("SMART_CLOCK_CC2_TYPE", 0);
			int level3CC = devInfo.getValue("SMART_CLOCK_CC3_TYPE", 0);

			int numLevels = 0;

			if (level1CC != 0) {
				numLevels++;
				// Replies to the prompt and validation commands are not checked.
				resp = _sendMessage("H41="
						+ devInfo.getValue("SMART_CLOCK_CC1_PROMPT",
								"COST CENTER 1"), 1);
				if (devInfo.getValue("SMART_CLOCK_CC1_DO_VALIDATE", false))
					resp = _sendMessage("FC41=1", 1);
				else
					resp = _sendMessage("FC41=0", 1);
			}

			if (level2CC != 0) {
				numLevels++;
				resp = _sendMessage("H42="
						+ devInfo.getValue("SMART_CLOCK_CC2_PROMPT",
								"COST CENTER 2"), 1);
				if (devInfo.getValue("SMART_CLOCK_CC2_DO_VALIDATE", false))
					resp = _sendMessage("FC42=1", 1);
				else
					resp = _sendMessage("FC42=0", 1);
			}

			if (level3CC != 0) {
				numLevels++;
				resp = _sendMessage("H43="
						+ devInfo.getValue("SMART_CLOCK_CC3_PROMPT",
								"COST CENTER 3"), 1);
				if (devInfo.getValue("SMART_CLOCK_CC3_DO_VALIDATE", false))
					resp = _sendMessage("FC43=1", 1);
				else
					resp = _sendMessage("FC43=0", 1);
			}

			// FF42 gets the number of enabled levels, so with levels 1 and 3 enabled it is
			// "FF42=2".
			if (numLevels == 0)
				resp = _sendMessage("FF41=0", 1);
			else {
				resp = _sendMessage("FF41=1", 1);
				resp = _sendMessage("FF42=" + numLevels, 1);
				resp = _sendMessage("H44=SWIPE BADGE", 1);
			}

			// Now, upload cost centers
			List allCCs = hpMW.getCostCenters().getAllCostCenters();

			// Codes go out only for enabled levels with validation on. Ids that are not numbers
			// are skipped, and the rest are padded to nine digits, so "42" is sent as "000000042".
			if (level1CC != 0
					&& devInfo.getValue("SMART_CLOCK_CC1_DO_VALIDATE", false)
					&& allCCs != null) {
				for (int i = 0; i < allCCs.size(); i++) {
					CostCenter cc = (CostCenter) allCCs.get(i);
					if (cc.getTreeIndex() == (level1CC - 1)) {
						int extId = MWUtils.parseInt(cc.getExternalId(), -1);
						if (extId == -1)
							continue;
						
						String sId = MWUtils.leftPad(extId+"", 9, '0');
						resp = _sendMessage("TT1=" + sId, 1);
						if (!MWUtils.equals(resp, "A")) {
							_sendMessage("A", 0);
							_sendMessage("X", 0);
							return false;
						}
					}
				}
			}

			if (level2CC != 0
					&& devInfo.getValue("SMART_CLOCK_CC2_DO_VALIDATE", false)
					&& allCCs != null) {
				for (int i = 0; i < allCCs.size(); i++) {
					CostCenter cc = (CostCenter) allCCs.get(i);
					if (cc.getTreeIndex() == (level2CC - 1)) {
						int extId = MWUtils.parseInt(cc.getExternalId(), -1);
						if (extId == -1)
							continue;
						
						String sId = MWUtils.leftPad(extId+"", 9, '0');
						resp = _sendMessage("TT2=" + sId, 1);
						if (!MWUtils.equals(resp, "A")) {
							_sendMessage("A", 0);
							_sendMessage("X", 0);
							return false;
						}
					}
				}
			}

			if (level3CC != 0
					&& devInfo.getValue("SMART_CLOCK_CC3_DO_VALIDATE", false)
					&& allCCs != null) {
				for (int i = 0; i < allCCs.size(); i++) {
					CostCenter cc = (CostCenter) allCCs.get(i);
					if (cc.getTreeIndex() == (level3CC - 1)) {
						int extId = MWUtils.parseInt(cc.getExternalId(), -1);
						if (extId == -1)
							continue;
						
						String sId = MWUtils.leftPad(extId+"", 9, '0');
						resp = _sendMessage("TT3=" + sId, 1);
						if (!MWUtils.equals(resp, "A")) {
							_sendMessage("A", 0);
							_sendMessage("X", 0);
							return false;
						}
					}
				}
			}

			// "A" then "X" ends the exchange after every table has been sent.
			_sendMessage("A", 0);
			_sendMessage("X", 0);
			return true;
		}
		return false;
	}
}

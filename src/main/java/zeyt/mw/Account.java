/*
 * Keeps one account's fields as a map from value names to byte arrays, with typed getters and
 * setters that convert Strings using the platform default charset. addValue moves lastUpdated when
 * a stored value changes. saveToFile and loadFromFile write and read the map as key=hex lines in
 * accounts/Account<id>.dat under the working directory and record that file's modified time. An id
 * of -1 turns every file operation into a no-op that returns false. getWorkSchedules parses the
 * stored schedule text into WorkSch objects.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class Account implements Comparable {
	
	protected HashMap values = new HashMap();
	
	public Account(long id) {
		myId = id;
	}
	
	protected long myId; 
	
	public long getId() {
		return myId;
	}
	
	/**
	 * Matches the three badge keys reachable through setBadgeId(int, String): index 0 is
	 * "BadgeId", 1 is "BadgeId2", 2 is "BadgeId3", the same keys as setBadgeId2/3 and
	 * getAllBadgeIds.
	 */
	public int getBadgeCount() {
		return 3;
	}
	
	public void setBadgeId(int index, String value) {
		String key = index == 0 ? "BadgeId" : "BadgeId" + (index + 1);
		// value.getBytes() throws NullPointerException on null, so these setters cannot clear a
		// field; a value can only be replaced or removed with clearAllValues.
		addValue(key,value.getBytes());
	}

	public String getBadgeId(int index) {
		String key = index == 0 ? "BadgeId" : "BadgeId" + (index + 1);
		return getValue(key);
	}
	
	public void setBadgeId(String value) {
		addValue("BadgeId" ,value.getBytes());
	}

	public String getBadgeId() {
		return getValue("BadgeId");
	}
	
	public void setUsername(String value) {
		addValue("Username" ,value.getBytes());
	}
	
	public String getUsername() {
		return getValue("Username");
	}
	
	public void setPassword(String value) {
		addValue("Password" ,value.getBytes());
	}
	public String getPassword() {
		return getValue("Password");
	}

	public void setFirstName(String value) {
		addValue("FirstName" ,value.getBytes());
	}
	public String getFirstName() {
		return getValue("FirstName");
	}

	public void setLastName(String value) {
		addValue("LastName" ,value.getBytes());
	}
	public String getLastName() {
		return getValue("LastName");
	}
	
	public void setBadgeId2(String value) {
		addValue("BadgeId2" ,value.getBytes());
	}
	public String getBadgeId2() {
		return getValue("BadgeId2");
	}
	
	public void setBadgeId3(String value) {
		addValue("BadgeId3" ,value.getBytes());
	}
	
	public String getBadgeId3() {
		return getValue("BadgeId3");
	}

	public String[] getAllBadgeIds() {
		return new String[] {getBadgeId(), getBadgeId2(), getBadgeId3()};
	}
	
	public void setEmployeeId(String value) {
		addValue("EmployeeId" ,value.getBytes());
	}
	public String getEmployeeId() {
		return getValue("EmployeeId");
	}
	
	public String getCompId() {
		return getValue("CompId");
	}
	
	public void setCompId(String value) {
		addValue("CompId" ,value.getBytes());
	}
	
	
	
	public void setHandTemplate(String value) {
		addValue("HandTemplate" ,value.getBytes());
	}

	public String getHandTemplate() {
		return getValue("HandTemplate");
	}
	
	/**
	 * Returns the map's own array without decoding, so changing its bytes changes the stored
	 * template.
	 */
	public byte[] getHandTemplateAsBytes() {
		return (byte[])values.get("HandTemplate");
	}
	
	/**
	 * Returns null when the key has never been set or was cleared.
	 */
	public String getValue(String key) {
		byte[] bytes = (byte[])values.get(key); 
		if (bytes == null)
			return null;
		return new String(bytes);
	}

	public void addValue(String valueName, byte[] data) {
		byte[] oldData = (byte[])values.get(valueName);
		// lastUpdated moves only when MWUtils.equals says the old and new bytes differ, but the
		// new array is stored either way.
		if (!MWUtils.equals(oldData, data))
			lastUpdated = System.currentTimeMillis();
		values.put(valueName, data);
	}
	
	/**
	 * Does not touch lastUpdated.
	 */
	public void clearAllValues() {
		values.clear();
	}
	
	public void addValue(String valueName, String data) {
		// This overload stamps lastUpdated before delegating, so storing an unchanged string still
		// moves it.
		lastUpdated = System.currentTimeMillis();
		addValue(valueName, data.getBytes());
	}
	
	/**
	 * -1 until some value is set through addValue; loadFromFile does not change it.
	 */
	public long lastUpdated = -1; 
	
	public long getLastUpdated() {
		return lastUpdated;
	}
	
	public boolean saveToFile() {
		if (myId == -1)
			return false;
		
		try {
			File rootDir = new File("accounts");
			rootDir.mkdirs();
			File f = new File(rootDir, "Account" + myId + ".dat");
			// Line order follows HashMap iteration, so it can differ between saves of the same
			// data.
			PrintWriter out = new PrintWriter(new FileWriter(f)); 
			Iterator itr = values.keySet().iterator();
			while(itr.hasNext()) {
				String key = (String)itr.next();
				byte[] data = (byte[])values.get(key);
				out.write(key);
				out.write("=");
				out.write(MWUtils.getHexString(data));
				out.println();
			}
			out.close();
			// PrintWriter keeps write errors to itself; checkError after close reports them, and
			// fileLastModified is set only on success.
			if (out.checkError())
				return false;
			fileLastModified = f.lastModified();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean loadFromFile() {
		if (myId == -1)
			return false;
		
		try {
			File rootDir = new File("accounts");
			// A missing file makes FileReader throw, which returns false and leaves values
			// unchanged.
			rootDir.mkdirs();
			File f = new File(rootDir, "Account" + myId + ".dat");
			try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
				String line = null;
				while((line = reader.readLine()) != null) {
					// The key is the text before the first '='; lines without '=' are skipped.
					// Loaded entries merge into whatever values already holds.
					int indx = line.indexOf("=");
					if (indx != -1) {
						String key = line.substring(0, indx);
						String val = line.substring(indx + 1);
						values.put(key, MWUtils.getHexByteArray(val));
					}
				}
			}
			fileLastModified = f.lastModified();
			return true;
		} catch (Exception e) {
			return false;
		}
		
	}
	
	protected long fileLastModified = -1;
	
	public long getFileLastModified() {
		return fileLastModified;
	}
	public boolean deleteFile() {
		if (myId == -1)
			return false;
		
		File rootDir = new File("accounts");
		rootDir.mkdirs();
		File f = new File(rootDir, "Account" + myId + ".dat");
		// Returns true whenever the file existed beforehand, whatever File.delete reports.
		if (f.exists()) {
			f.delete();
			return true;
		} else
			return false;
	}

	public int compareTo(Object other) {
		// Orders accounts by id, smaller first.
		return (int)(myId - ((Account)other).myId);
	}
	public String toString() {
		return "" + myId;
	}
	
	public boolean isCheckSchedule() {
		// Passes true to MWUtils.parseBoolean as the second argument for a possibly absent
		// "CheckSchedule" value.
		return MWUtils.parseBoolean(getValue("CheckSchedule"), true);
	}
	
	/**
	 * "WorkSch" holds tokens like "480-1020;1080-1320", each a start and end in minutes. A token
	 * without '-' is skipped. Grace defaults are 0 early and 180 late.
	 */
	public List getWorkSchedules(TimeZone tz) {
		String sSchList = getValue("WorkSch");
		if (sSchList == null)
			return Collections.EMPTY_LIST;
		List list = new ArrayList();
		StringTokenizer st = new StringTokenizer(sSchList, ";");
		// Both grace values are read once and given to every WorkSch built below.
		int minInMIN = MWUtils.parseInt(getValue("EarlyPunchGraceMIN"), 0);
		int maxOutMIN = MWUtils.parseInt(getValue("LatePunchGraceMIN"), 180);
		while(st.hasMoreTokens()) {
			String sSch = st.nextToken();
			int dash = sSch.indexOf('-');
			if (dash < 0) continue;
			// Splits at the first '-', so "480-1020" gives from 480 and to 1020; an empty side, as
			// in "-600", goes to MWUtils.parseInt with 0 as its second argument.
			String sFrom = sSch.substring(0, dash);
			String sTo = sSch.substring(dash + 1);
			int inTimeMIN = MWUtils.parseInt(sFrom, 0);
			int outTimeMIN = MWUtils.parseInt(sTo, 0);
			WorkSch sch = new WorkSch(inTimeMIN, outTimeMIN, minInMIN, maxOutMIN, tz);
			list.add(sch);
		}		
		return list;
	}

}

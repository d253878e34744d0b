/*
 * Holds one device's configuration: id, numeric type, external id, name, time zone, three badge
 * flags, account and cost-center id lists, and an open map of text settings. Typed getValue
 * overloads return the default when the key is absent and otherwise parse the stored text.
 * setValue overloads store text, with booleans written as "1" or "0". toStringSimple lists
 * settings in sorted key order, while toString follows HashMap order and adds the account and
 * cost-center text. Records compare by lowercased name.
 */
package zeyt.mw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MWDeviceInfo implements Comparable {
	
	protected int type;
	protected String externalId = "";
	protected String timeZoneName;
	protected String name;

	protected boolean bUseBadge1;
	protected boolean bUseBadge2;
	protected boolean bUseBadge3;
	
	protected long []allAccountIds = new long[0]; 
	protected long []allCostCenterIds = new long[0];

	protected String allAccounts = ""; 
	protected String allCostCenters = "";
	
	/**
	 * -1 marks a record with no id yet, such as one built with the no-argument constructor.
	 */
	protected long id = -1;
	
	/**
	 * Stays -1 until a connection time is set.
	 */
	protected long lastTimeConnectedToTerminal = -1;

	public MWDeviceInfo() {
	}
	
	public MWDeviceInfo(long _id, int _type, String _externalId, String _name, String _timeZone) {
		this.id = _id;
		this.type = _type;
		this.externalId = _externalId;
		this.name = _name;
		this.timeZoneName = _timeZone;
	}

	public long getId() {
		return id;
	}
	


	/**
	 * Keeps the raw text and parses each comma-separated piece with -1 as the fallback passed to
	 * MWUtils.parseLong. For example, "3,7" gives [3, 7].
	 */
	public void setAccounts(String s) {
		allAccounts = s;
		ArrayList list = new ArrayList();
		MWUtils.splitString(list, s, ",");
		allAccountIds = new long[list.size()];
		for (int i = 0; i < allAccountIds.length; i++) {
			allAccountIds[i] = MWUtils.parseLong((String) list.get(i), -1);
		}
	}

	public void setCostCenters(String s) {
		allCostCenters = s;
		ArrayList list = new ArrayList();
		MWUtils.splitString(list, s, ",");
		allCostCenterIds = new long[list.size()];
		for (int i = 0; i < allCostCenterIds.length; i++) {
			allCostCenterIds[i] = MWUtils.parseLong((String) list.get(i), -1);
		}
	}

	public boolean hasAccount(Account account) {
		// Matching is by numeric id. With an empty id array the loop never reads the account.
		for (int i = 0; allAccountIds != null && i < allAccountIds.length; i++) {
			if (allAccountIds[i] == account.getId()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the stored array itself, so a caller's changes to its entries change this record.
	 */
	public long []getAccounts() {
		return allAccountIds;
	}
	
	public long []getCostCenters() {
		return allCostCenterIds;
	}

	public String getName() {
		return name;
	}
	public void setName(String s) {
		this.name = s;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int i) {
		this.type = i;
	}
	
	public String getExternalId() {
		return externalId;
	}

	public String getTimeZone() {
		return timeZoneName;
	}

	public void setTimeZone(String s) {
		timeZoneName = s;
	}
	
	public void setUseBadge1(boolean b) {
		bUseBadge1 = b;
	}
	public void setUseBadge2(boolean b) {
		bUseBadge2 = b;
	}
	public void setUseBadge3(boolean b) {
		bUseBadge3 = b;
	}
	
	public boolean isUseBadge1() {
		return bUseBadge1;
	}
	public boolean isUseBadge2() {
		return bUseBadge2;
	}
	public boolean isUseBadge3() {
		return bUseBadge3;
	}
	
	/**
	 * The index is zero-based: 0, 1 and 2 map to badges 1 to 3, and any other value gives false.
	 */
	public boolean isUseBadge(int bn) {
		if (bn == 0)
			return isUseBadge1();
		if (bn == 1)
			return isUseBadge2();
		if (bn == 2)
			return isUseBadge3();
		return false;
	}

	protected HashMap values = new HashMap();
	public Map getValues() {
		return values;
	}
	
	public String getValue(String valName, String def) {
		// containsKey is used, so a key mapped to null returns null here rather than the default.
		if (values.containsKey(valName)) {
			return (String)values.get(valName);
		}
		return def;
	}
	public int getValue(String valName, int def) {
		if (values.containsKey(valName)) {
			// A present key is parsed with the default as the fallback passed to MWUtils.parseInt.
			return MWUtils.parseInt((String)values.get(valName), def);
		}
		return def;
	}
	public long getValue(String valName, long def) {
		if (values.containsKey(valName)) {
			return MWUtils.parseLong((String)values.get(valName), def);
		}
		return def;
	}
	public float getValue(String valName, float def) {
		if (values.containsKey(valName)) {
			return MWUtils.parseFloat((String)values.get(valName), def);
		}
		return def;
	}
	public boolean getValue(String valName, boolean def) {
		if (values.containsKey(valName)) {
			return MWUtils.parseBoolean((String)values.get(valName), def);
		}
		return def;
	}

	public void setValue(String valName, String val) {
		values.put(valName, val); 
	}
	public void setValue(String valName, int val) {
		values.put(valName, Integer.toString(val)); 
	}
	public void setValue(String valName, long val) {
		values.put(valName, Long.toString(val)); 
	}
	public void setValue(String valName, boolean val) {
		values.put(valName, val?"1":"0"); 
	}
	
	public String toStringSimple() {
		StringBuffer sb = new StringBuffer();
		// Fields are joined with "|". Settings are then written as key=value pairs placed back to
		// back with no separator, so a=1 and b=2 give "a=1b=2".
		sb.append(this.id).append("|");
		sb.append(this.type).append("|");
		sb.append(this.externalId==null?"":this.externalId).append("|");
		sb.append(this.name==null?"":this.name).append("|");
		sb.append(this.timeZoneName==null?"":this.timeZoneName).append("|");
		
		List keys = new ArrayList(values.keySet());
		// Sorting the keys makes the output independent of insertion order, so two records with
		// equal contents produce the same text.
		Collections.sort(keys);
		Iterator itr = keys.iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			String val = (String)values.get(key);
			sb.append(key).append("=").append(val==null?"":val);
		}
		return sb.toString();
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.id).append("|");
		sb.append(this.type).append("|");
		sb.append(this.allAccounts==null?"":this.allAccounts).append("|");
		sb.append(this.allCostCenters==null?"":this.allCostCenters).append("|");
		sb.append(this.externalId==null?"":this.externalId).append("|");
		sb.append(this.name==null?"":this.name).append("|");
		sb.append(this.timeZoneName==null?"":this.timeZoneName).append("|");
		
		// HashMap key order is unspecified, so equal records can print their settings in different
		// orders.
		Iterator itr = values.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			String val = (String)values.get(key);
			sb.append(key).append("=").append(val==null?"":val);
		}
		return sb.toString();
	}

	/**
	 * A copy of the record and its values, to edit without changing this one.
	 */
	public MWDeviceInfo copy() {
		// Only id, type, external id, name, time zone and the settings map are carried over. Badge
		// flags, account and cost-center lists and the last-connect time stay at their defaults.
		MWDeviceInfo d = new MWDeviceInfo(id, type, externalId, name, timeZoneName);
		d.values.putAll(values);
		return d;
	}

	public void setLastTimeConnectedToTerminal(long l) {
		lastTimeConnectedToTerminal = l;
	}
	
	public long getLastTimeConnectedToTerminal() {
		return lastTimeConnectedToTerminal;
	}

	/**
	 * Comparison is case-insensitive and treats a null name as "", so "beta" sorts before "Zed".
	 * Passing an object that is not an MWDeviceInfo throws ClassCastException.
	 */
	public int compareTo(Object obj) {
		MWDeviceInfo dev = (MWDeviceInfo)obj;
		String n1 = name;
		if (name != null)
			n1 = name.toLowerCase();
		else
			n1 = "";
		String n2 = dev.getName();
		if (n2 != null)
			n2 = n2.toLowerCase();
		else
			n2 = "";
		return n1.compareTo(n2);
	}
	
}

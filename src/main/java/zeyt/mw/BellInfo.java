/*
 * Holds one scheduled bell (time of day, weekday value, duration and last relay opening) parsed
 * from a delimited string; instances sort by time of day only.
 */
package zeyt.mw;

import java.util.ArrayList;
import java.util.List;

public class BellInfo implements Comparable {

	int duration;
	int dow;
	int hour;
	int minute;
	long lastTimeRelayOpen;
	
	public int getDuration() {
		return duration;
	}

	public long getLastTimeRelayOpen() {
		return lastTimeRelayOpen;
	}

	public void setLastTimeRelayOpen(long time) {
		this.lastTimeRelayOpen = time;
	}
	
	public void setLastTimeRelayOpen() {
		this.lastTimeRelayOpen = System.currentTimeMillis();
	}
	
	public int getWeekDays() {
		return dow;
	}
	
	public int getHour() {
		return hour;
	}
	
	public int getMinute() {
		return minute;
	}
	
	/**
	 * Orders by hour, then minute; weekday and duration are ignored, so 8:30 against 8:45 gives 0
	 * for the hours, then 30-45 = -15.
	 */
	public int compareTo(Object o) {
		return compareTo((BellInfo) o);
	}
	
	public int compareTo(BellInfo o) {
		int diff = hour - o.hour;
		if (diff==0) {
			diff = minute - o.minute;
		}
		return diff;
	}
	
	/**
	 * Expects entries separated by "|", each shaped "H:M-weekday-duration"; for example "8:30-3-5"
	 * yields hour 8, minute 30, dow 3 and duration 5.
	 */
	public static List parseBellData(String bellInfo) {
		String[] bells = MWUtils.splitString(bellInfo, "|");
		List result = new ArrayList(bells.length);
		for (int i=0; i < bells.length; i++) {
			String[] bell = MWUtils.splitString(bells[i], "-");
			String[] tod = MWUtils.splitString(bell[0], ":");
			BellInfo bd = new BellInfo();
			bd.hour = MWUtils.parseInt(tod[0], 0);
			bd.minute = MWUtils.parseInt(tod[1], 0);
			bd.dow = (byte) MWUtils.parseInt(bell[1], 0);
			bd.duration = MWUtils.parseInt(bell[2], 0);
			result.add(bd);
		}
		return result;
	}
	
}

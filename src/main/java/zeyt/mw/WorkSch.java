package zeyt.mw;

import java.util.TimeZone;

/**
 * One shift of an account's work schedule: in and out in minutes after midnight, with the grace
 * minutes allowed before and after, in the device's time zone.
 */
public class WorkSch {

	protected int inMIN;
	protected int outMIN;
	protected int earlyGraceMIN;
	protected int lateGraceMIN;
	protected TimeZone tz;

	public WorkSch(int _inMIN, int _outMIN, int _earlyGraceMIN, int _lateGraceMIN, TimeZone _tz) {
		inMIN = _inMIN;
		outMIN = _outMIN;
		earlyGraceMIN = _earlyGraceMIN;
		lateGraceMIN = _lateGraceMIN;
		tz = _tz;
	}
}

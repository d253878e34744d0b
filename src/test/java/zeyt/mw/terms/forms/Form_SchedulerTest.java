/*
 * Checks Form_Scheduler.checkSchedule against a device whose ER_ settings hold on/off days, a
 * check interval and a start/end window. The default time zone is shifted so that the current time
 * reads 12:00:30, which sits inside a 12:00p–12:01p window. Each assertion changes one setting or
 * passes a different last-run time in milliseconds.
 */
package zeyt.mw.terms.forms;

import static org.junit.jupiter.api.Assertions.*;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import zeyt.mw.MWDeviceInfo;

/**
 * The schedule ExportReport runs by: its days, its interval since the last run, its window.
 */
public class Form_SchedulerTest {

	/**
	 * Day suffixes as the ER_ keys spell them.
	 */
	static final String[] DAYS = { "MON", "TUES", "WED", "THURS", "FRI", "SAT", "SUN" };

	@Test
	void runsOnItsDaysAfterItsIntervalInsideItsWindow() {
		TimeZone old = TimeZone.getDefault();
		long day = 24 * 3600000L;
		long now = System.currentTimeMillis();
		// a zone where it is now 12:00:30 (whichever day that is)
		long offset = (12 * 3600000L + 30000L - now % day + day) % day;
		// Offsets over 12 h become negative so the zone stays within ±12 h; the weekday may
		// change, but every day is on.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Noon"));
		try {
			MWDeviceInfo d = new MWDeviceInfo();
			for (int i = 0; i < DAYS.length; i++) d.setValue("ER_" + DAYS[i], true);
			d.setValue("ER_CHECK_INTERVAL", "2");
			d.setValue("ER_START_TIME", "12:00p");
			d.setValue("ER_END_TIME", "12:01p");
			// A last run 2 h and 1 s ago passes interval "2", while 1 h ago fails, so the interval
			// is in hours.
			assertTrue(Form_Scheduler.checkSchedule(d, "ER", now - 2 * 3600000L - 1000));
			assertFalse(Form_Scheduler.checkSchedule(d, "ER", now - 3600000L), "2 hours have not passed");

			d.setValue("ER_END_TIME", "12:00p");
			// A last run of 0 is far past any interval, which leaves the window or the days as the
			// only reason for false.
			assertFalse(Form_Scheduler.checkSchedule(d, "ER", 0), "the window ended 30 s ago");
			d.setValue("ER_END_TIME", "12:01p");
			d.setValue("ER_START_TIME", "12:01p");
			assertFalse(Form_Scheduler.checkSchedule(d, "ER", 0), "the window starts in 30 s");

			d.setValue("ER_START_TIME", "12:00p");
			for (int i = 0; i < DAYS.length; i++) d.setValue("ER_" + DAYS[i], false);
			assertFalse(Form_Scheduler.checkSchedule(d, "ER", 0), "no day is on");
		} finally {
			TimeZone.setDefault(old);
		}
	}
}

/*
 * Builds a fixed-layout Swing panel for a run schedule: an interval in hours, a daily start and
 * end time, and one checkbox per weekday. It moves those values between the panel and an
 * MWDeviceInfo store, using keys made from a prefix plus a suffix. getPanel creates the
 * components, so it must run before any instance method that touches them. checkValues validates
 * and normalises the entered text before writeValues stores it. The static checkSchedule reads the
 * same keys to decide whether a job is due now, given the time it last ran.
 */
package zeyt.mw.terms.forms;

import java.awt.Color;
import java.util.Calendar;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class Form_Scheduler extends JPanel {

	private static final long serialVersionUID = -9090132034141963275L;

	protected JTextField txtCheckInterval;
	protected JTextField txtStartTime;
	protected JTextField txtEndTime;
	protected JCheckBox[] daysEnabled;

	protected MWDeviceInfo devInfo;
	/**
	 * Key prefix shared with checkSchedule; for example a prefix of EXPORT gives the key
	 * EXPORT_START_TIME.
	 */
	protected String prefix;
	
	protected JPanel schedulerPanel;
	
	protected int curTop;	// Current top in form
	
	public Form_Scheduler(String field, int top, MWDeviceInfo _devInfo) {
		init(field, top, _devInfo);
	}
	
	protected void init(String field, int top, MWDeviceInfo _devInfo) {
		prefix = field;
		curTop = top;
		devInfo = _devInfo;
	}

	/****************************************
	 * Method to retrieve the panel containing the scheduler form elements
	 *
	 * @return				the panel containing the scheduler form
	 ****************************************/	
	public JPanel getPanel() {		
		final int labelWidth = 150;
		
		int curTopLocal = 5;
		schedulerPanel = new JPanel();
		// Rows start at y = 5 and step by 25: interval at 5, start at 30, end at 55 and weekdays
		// at 80, which fits the 100-pixel height.
		schedulerPanel.setSize(400, 100);
		schedulerPanel.setLocation(0, curTop);

		// Check Interval
		JLabel checkIntLabel = new JLabel("Check Interval (Hrs): ");
		checkIntLabel.setSize(labelWidth, 20);
		checkIntLabel.setLocation(5, curTopLocal);
		schedulerPanel.add(checkIntLabel);

	    txtCheckInterval = new JTextField();
		txtCheckInterval.setSize(80, 20);
	    txtCheckInterval.setLocation(labelWidth, curTopLocal);
	    schedulerPanel.add(txtCheckInterval);
	    curTopLocal += 25;

		// Start and end times
		JLabel startTimeLabel = new JLabel("Start Time:");
		startTimeLabel.setSize(labelWidth, 20);
		startTimeLabel.setLocation(5, curTopLocal);
		schedulerPanel.add(startTimeLabel);
		
		txtStartTime = new JTextField();
		txtStartTime.setSize(80, 20);
		txtStartTime.setLocation(labelWidth, curTopLocal);
		schedulerPanel.add(txtStartTime);
	    curTopLocal += 25;
		
		JLabel endTimeLabel = new JLabel("End Time:");
		endTimeLabel.setSize(labelWidth, 20);
		endTimeLabel.setLocation(5, curTopLocal);
		schedulerPanel.add(endTimeLabel);
		
		txtEndTime = new JTextField();
		txtEndTime.setSize(80, 20);
		txtEndTime.setLocation(labelWidth, curTopLocal);
		schedulerPanel.add(txtEndTime);
		curTopLocal += 25;

		// Days of week
	    daysEnabled = new JCheckBox[7];
	    JLabel[] schedulerDayLabel = new JLabel[7];
	    int currLeft = 5;
		 schedulerDayLabel[0] = new JLabel("Mon");
		 schedulerDayLabel[1] = new JLabel("Tues");
		 schedulerDayLabel[2] = new JLabel("Wed");
		 schedulerDayLabel[3] = new JLabel("Thurs");
		 schedulerDayLabel[4] = new JLabel("Fri");
		 schedulerDayLabel[5] = new JLabel("Sat");
		 schedulerDayLabel[6] = new JLabel("Sun");
		 		 
		 for (int i = 0; i < 7; i++) {
			 schedulerDayLabel[i].setSize(35, 20);
			 schedulerDayLabel[i].setHorizontalAlignment(JLabel.RIGHT);
			 daysEnabled[i] = new JCheckBox();
			 daysEnabled[i].setSize(20, 20);
		 }
		 
		 // Each day is a 35-wide right-aligned label followed by its 20-wide checkbox. The step
		 // after each checkbox differs per day (20, 20, 25, 10, 15, 15), so every position is set
		 // by hand.
		 schedulerDayLabel[0].setLocation(currLeft, curTopLocal);
		 schedulerPanel.add(schedulerDayLabel[0]);
		 currLeft += 35;
		 daysEnabled[0].setLocation(currLeft, curTopLocal);
		 schedulerPanel.add(daysEnabled[0]);
		 currLeft += 20;
		 
		 schedulerDayLabel[1].setLocation(currLeft, curTopLocal);
		 schedulerPanel.add(schedulerDayLabel[1]);
		 currLeft += 35;
		 daysEnabled[1].setLocation(currLeft, curTopLocal);
		 schedulerPanel.add(daysEnabled[1]);
		 currLeft += 20;
		 
		 schedulerDayLabel[2].setLocation(currLeft, curTopLocal);
		 schedulerPanel.add(schedulerDayLabel[2]);
		 currLeft += 35;
		 daysEnabled[2].setLocation(currLeft, curTopLocal);
		 schedulerPanel.add(daysEnabled[2]);
		 currLeft += 25;
		 
		 schedulerDayLabel[3].setLocation(currLeft, curTopLocal);
		 schedulerPanel.add(schedulerDayLabel[3]);
		 currLeft += 35;
		 daysEnabled[3].setLocation(currLeft, curTopLocal);
		 schedulerPanel.add(daysEnabled[3]);
		 currLeft += 10;
		 
		 schedulerDayLabel[4].setLocation(currLeft, curTopLocal);
		 schedulerPanel.add(schedulerDayLabel[4]);
		 currLeft += 35;
		 daysEnabled[4].setLocation(currLeft, curTopLocal);
		 schedulerPanel.add(daysEnabled[4]);
		 currLeft += 15;
		 
		 schedulerDayLabel[5].setLocation(currLeft, curTopLocal);
		 schedulerPanel.add(schedulerDayLabel[5]);
		 currLeft += 35;
		 daysEnabled[5].setLocation(currLeft, curTopLocal);
		 schedulerPanel.add(daysEnabled[5]);
		 currLeft += 15;
		 
		 schedulerDayLabel[6].setLocation(currLeft, curTopLocal);
		 schedulerPanel.add(schedulerDayLabel[6]);
		 currLeft += 35;
		 daysEnabled[6].setLocation(currLeft, curTopLocal);
		 schedulerPanel.add(daysEnabled[6]);
		 
		// With a null layout the bounds set above are used as given instead of being recomputed.
		schedulerPanel.setLayout(null); 
		
		return schedulerPanel;
	}
	
	/****************************************
	 * Method to read the scheduler values from the device info and populate the form
	 *
	 ****************************************/	
	public void getValues() {
		txtCheckInterval.setText(devInfo.getValue(prefix + "_CHECK_INTERVAL", ""));
		// An empty stored value is replaced by a default: an interval of 1 hour, a start of 12:00a
		// and an end of 11:59p, which covers nearly the whole day.
		if (txtCheckInterval.getText().equals("")) {
			txtCheckInterval.setText("1");
		}
		
		txtStartTime.setText(devInfo.getValue(prefix + "_START_TIME", ""));
		if (txtStartTime.getText().equals("")) {
			txtStartTime.setText("12:00a");
		}
		
		txtEndTime.setText(devInfo.getValue(prefix + "_END_TIME", ""));
		if (txtEndTime.getText().equals("")) {
			txtEndTime.setText("11:59p");
		}

		// Each day flag defaults to false, so a prefix with no stored days shows every box
		// unchecked.
		daysEnabled[0].setSelected(devInfo.getValue(prefix + "_MON", false));
		daysEnabled[1].setSelected(devInfo.getValue(prefix + "_TUES", false));
		daysEnabled[2].setSelected(devInfo.getValue(prefix + "_WED", false));
		daysEnabled[3].setSelected(devInfo.getValue(prefix + "_THURS", false));
		daysEnabled[4].setSelected(devInfo.getValue(prefix + "_FRI", false));
		daysEnabled[5].setSelected(devInfo.getValue(prefix + "_SAT", false));
		daysEnabled[6].setSelected(devInfo.getValue(prefix + "_SUN", false));
	}
	
	/****************************************
	 * Method to check the scheduler values and highlight any issues
	 ****************************************/	
	public boolean checkValues() {
		boolean ok = true;
		
		// Text that is not a number parses to the default -1, so it fails the same test as 0 or a
		// negative value. The field is then reset to 1 but the check still fails, which leaves the
		// corrected value highlighted for the user to confirm.
		int checkIntValue = MWUtils.parseInt(txtCheckInterval.getText(), -1);
		if (checkIntValue < 1) {
			ok = false;
			txtCheckInterval.setBackground(Color.YELLOW);
			txtCheckInterval.setText("1");
		} else {
			txtCheckInterval.setBackground(Color.WHITE);
		}
		
		// A negative result marks text that could not be read as a time of day. A valid time is
		// rewritten in the 12-hour form from format12HoursMS, so the text that gets stored is
		// normalised.
		int start = MWUtils.parseDayTimeInMS(txtStartTime.getText(), true);
		int end;
		if (start < 0) {
			ok = false;
			txtStartTime.setBackground(Color.YELLOW);
			txtStartTime.setText("12:00a");
		} else {
			txtStartTime.setBackground(Color.WHITE);
			txtStartTime.setText(MWUtils.format12HoursMS(start));
		}
		
		end = MWUtils.parseDayTimeInMS(txtEndTime.getText(), true);
		if (end < 0) {
			ok = false;
			txtEndTime.setBackground(Color.YELLOW);
			txtEndTime.setText("11:59p");
		} else {
			txtEndTime.setBackground(Color.WHITE);
			txtEndTime.setText(MWUtils.format12HoursMS(end));
		}
		
		// The end must be strictly later than the start: a start of 5:00p with an end of 8:00a, or
		// two equal times, highlights both fields and fails.
		if (start >= end) {
			txtStartTime.setBackground(Color.YELLOW);
			txtEndTime.setBackground(Color.YELLOW);
			ok = false;
		}
		
		return ok;
	}

	/****************************************
	 * Method to update the terminal configuration with the scheduler values in the form
	 *
	 ****************************************/	
	public void writeValues() {
		devInfo.setValue(prefix + "_CHECK_INTERVAL", txtCheckInterval.getText());
		devInfo.setValue(prefix + "_START_TIME", txtStartTime.getText());
		devInfo.setValue(prefix + "_END_TIME", txtEndTime.getText());

		// Day flags are stored as booleans, in the same Monday-to-Sunday index order as getValues.
		devInfo.setValue(prefix + "_MON", daysEnabled[0].isSelected());
		devInfo.setValue(prefix + "_TUES", daysEnabled[1].isSelected());
		devInfo.setValue(prefix + "_WED", daysEnabled[2].isSelected());
		devInfo.setValue(prefix + "_THURS", daysEnabled[3].isSelected());
		devInfo.setValue(prefix + "_FRI", daysEnabled[4].isSelected());
		devInfo.setValue(prefix + "_SAT", daysEnabled[5].isSelected());
		devInfo.setValue(prefix + "_SUN", daysEnabled[6].isSelected());
	}

	/****************************************
	 * Method to set the visibility of the form
	 *
	 * @param visible 		true if visible, otherwise false
	 ****************************************/	
	public void setVisibility(boolean visible) {
		schedulerPanel.setVisible(visible);
	}

	/****************************************
	 * Method to clear the form elements
	 ****************************************/	
	public void clear() {
	}

	/****************************************
	 * Static method to check if a job with the prefix should be executed
	 * 
	 * @param devInfo		the device configuration for the MW terminal
	 * @param prefix		the scheduler definition to base the schedule on
	 * @param lastRun		the timestamp of the last run of the job
	 *
	 * @return				true if the job should be executed, otherwise false
	 ****************************************/	
	public static boolean checkSchedule(MWDeviceInfo devInfo, String prefix, long lastRun) {
		
		// The current instant in the default time zone; the weekday, the interval test and today's
		// midnight are all taken from this one value.
		Calendar c = Calendar.getInstance();
		
		// Check the day of the week
		int day = c.get(Calendar.DAY_OF_WEEK);		
		// Only today's flag matters, and with its false default, a day that was never stored
		// blocks the run.
		if ((day == Calendar.MONDAY) && (!devInfo.getValue(prefix + "_MON", false))) { return false; }
		if ((day == Calendar.TUESDAY) && (!devInfo.getValue(prefix + "_TUES", false))) { return false; }
		if ((day == Calendar.WEDNESDAY) && (!devInfo.getValue(prefix + "_WED", false))) { return false; }
		if ((day == Calendar.THURSDAY) && (!devInfo.getValue(prefix + "_THURS", false))) { return false; }
		if ((day == Calendar.FRIDAY) && (!devInfo.getValue(prefix + "_FRI", false))) { return false; }
		if ((day == Calendar.SATURDAY) && (!devInfo.getValue(prefix + "_SAT", false))) { return false; }
		if ((day == Calendar.SUNDAY) && (!devInfo.getValue(prefix + "_SUN", false))) { return false; }

		// Check if the check interval has elapsed
		long currTime = c.getTimeInMillis();
		// A missing or unreadable interval falls back to 1 hour. The cast to long before
		// multiplying prevents int overflow: 1000 hours is 3,600,000,000 ms, which is past the int
		// limit.
		int checkIntValue = MWUtils.parseInt(devInfo.getValue(prefix + "_CHECK_INTERVAL", ""), 1);
		long interval = (long)checkIntValue * 60 * 60 * 1000;
		// Example: with an interval of 2 and a last run at 08:00, the job is not due again before
		// 10:00.
		if (currTime < (lastRun + interval)) {
			return false;
		}

		// Check if we are between the start and end times
		Calendar beginningOfDay = Calendar.getInstance();
		// This overload zeroes the hour of day and minute but keeps the seconds and milliseconds
		// from getInstance, so those are cleared next to reach today's local midnight.
		beginningOfDay.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0);
		beginningOfDay.set(Calendar.SECOND, 0);
		beginningOfDay.set(Calendar.MILLISECOND, 0);
		
		// Start and end are treated as millisecond offsets from midnight and turned into absolute
		// times today; for example an offset of 28,800,000 (8 hours) becomes 8 o'clock this
		// morning.
		long start = MWUtils.parseDayTimeInMS(devInfo.getValue(prefix + "_START_TIME", ""), true);
		start += beginningOfDay.getTimeInMillis();
		long end = MWUtils.parseDayTimeInMS(devInfo.getValue(prefix + "_END_TIME", ""), true);
		end += beginningOfDay.getTimeInMillis();
		
		// Check if we are not between the start and end times
		if ((currTime < start) || (currTime > end)) {
			return false;
		}
		
		return true;
	}
}

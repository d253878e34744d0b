/*
 * Edits the clock synchronization settings of a device: the check interval in minutes, the largest
 * correction allowed, and whether time comes from a URL or from an NTP server picked from a fixed
 * list. init builds the default URL from the host's server URL and then lays out the fields. For
 * an existing device it loads the values stored on devInfo, and for a new one it fills in
 * defaults. doSave checks every field, marks each bad one in yellow, and writes all five values
 * back to devInfo only when every check passes, beeping otherwise.
 */
package zeyt.mw.terms.funcs;

import java.awt.Color;
import java.awt.Toolkit;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;

public class GUI_LocalClockSynch_Settings extends JPanel implements MWDeviceSettings {
	
	private static final long serialVersionUID = -7706771442389607067L;

	protected boolean bNew = false;
	
	protected MWDeviceInfo devInfo;
	
	/**
	 * Text of this field is the interval in minutes and must parse to a number above zero for a
	 * save to succeed.
	 */
	protected JTextField LocalClockSynch_CheckInterval;
	/**
	 * Type_URL and Type_NTP share the Type button group, so at most one of them is selected at a
	 * time.
	 */
	protected JRadioButton Type_NTP;
	protected JRadioButton Type_URL;
	protected JComboBox LocalClockSynch_NTP;
	protected JComboBox LocalClockSynch_URL;
	/**
	 * The most minutes of correction allowed; zero is accepted, and a negative or unreadable value
	 * is not.
	 */
	protected JTextField LocalClockSynch_MaxDrift;
	
	protected ButtonGroup Type;

	protected HandPunchMW hpMW;

	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		hpMW = _hpMW;
		// Set before createMainPanel, because that method adds this URL as the only item of the
		// URL list.
		defaultURL = hpMW.getWebAppsConnection().getServerURL() + "/ta/CurrentTime.jsp";
		devInfo = _devInfo;
		bNew = bAddNew;
		
		// Click Completely Manual Placement - 1st Thing To Set
        setLayout(null);
        
        createMainPanel();
        if (!bNew) {
        	// EXISTING DEVICE
        	LocalClockSynch_CheckInterval.setText(devInfo.getValue("LOCAL_CLOCK_SYNCH_CHECK_INTERVAL", ""));
            // A missing type key defaults to "URL", so URL is selected. A stored value that is
            // neither URL nor NTP leaves both buttons clear, and doSave then writes "URL" because
            // NTP is not selected.
            Type_URL.setSelected("URL".equals(devInfo.getValue("LOCAL_CLOCK_SYNCH_TYPE", "URL")));
            Type_NTP.setSelected("NTP".equals(devInfo.getValue("LOCAL_CLOCK_SYNCH_TYPE", "URL")));
            LocalClockSynch_URL.setSelectedItem(devInfo.getValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_URL", ""));
            LocalClockSynch_NTP.setSelectedItem(devInfo.getValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_NTP", ""));
            LocalClockSynch_MaxDrift.setText(devInfo.getValue("LOCAL_CLOCK_SYNCH_MAX_DRIFT",""));
        } else {
        	// NEW DEVICE
        	loadDefaultValues();
        }
	}
	
	/**
	 * Holds the host-based URL built in init, which the URL list and the defaults both use.
	 */
	String defaultURL = "";
	/**
	 * Fills only the fields that are blank, so any value already present is kept: for example,
	 * interval 5 and max drift 15 when those fields are empty, and the first NTP server when no
	 * NTP item is selected.
	 */
	void loadDefaultValues() {
		if (MWUtils.isBlank(LocalClockSynch_CheckInterval.getText()))
			LocalClockSynch_CheckInterval.setText("5");
		if (MWUtils.isBlank(LocalClockSynch_URL.getSelectedItem()))
			LocalClockSynch_URL.setSelectedItem(defaultURL);
		if (MWUtils.isBlank(LocalClockSynch_NTP.getSelectedItem()))
			LocalClockSynch_NTP.setSelectedItem(ntpServers[0]);
		if (MWUtils.isBlank(LocalClockSynch_MaxDrift.getText()))
			LocalClockSynch_MaxDrift.setText("15");
	}
	
	@Override
	public boolean doSave() {
		
		boolean bOK = true;
		
		// The fallback of -1 keeps text that cannot be read below the limit, so "0", "-3" and
		// "abc" are all rejected, while "5" is accepted.
		int checkIntValue = MWUtils.parseInt(LocalClockSynch_CheckInterval.getText(), -1);
		if (checkIntValue <= 0) {
            bOK = false;
            LocalClockSynch_CheckInterval.setBackground(Color.YELLOW);
            // A rejected value is cleared as well as highlighted, so the user has to type it
            // again.
            LocalClockSynch_CheckInterval.setText("");
        } else {
            LocalClockSynch_CheckInterval.setBackground(Color.WHITE);
        }
		String timeServerURL = (String)LocalClockSynch_URL.getSelectedItem();
		// A blank URL counts only when URL is the chosen type; with NTP selected, the URL list is
		// not checked.
		if (Type_URL.isSelected() && MWUtils.isBlank(timeServerURL)) {
            bOK = false;
            LocalClockSynch_URL.setBackground(Color.YELLOW);
        } else {
            LocalClockSynch_URL.setBackground(Color.WHITE);
        }
		String timeServerNTP = (String)LocalClockSynch_NTP.getSelectedItem();
		if (Type_NTP.isSelected() && MWUtils.isBlank(timeServerNTP)) {
            bOK = false;
            LocalClockSynch_NTP.setBackground(Color.YELLOW);
        } else {
            LocalClockSynch_NTP.setBackground(Color.WHITE);
        }
		int maxDriftValue = MWUtils.parseInt(LocalClockSynch_MaxDrift.getText(), -1);
		// The check is < 0 rather than <= 0, so a maximum correction of 0 passes, unlike the check
		// interval.
		if (maxDriftValue < 0) {
            bOK = false;
            LocalClockSynch_MaxDrift.setBackground(Color.YELLOW);
            LocalClockSynch_MaxDrift.setText("");
        } else {
        	LocalClockSynch_MaxDrift.setBackground(Color.WHITE);
        }
		
		// All five keys are written together, and only when every check passes, so devInfo never
		// holds part of a rejected edit.
		if (bOK) {
			devInfo.setValue("LOCAL_CLOCK_SYNCH_CHECK_INTERVAL", LocalClockSynch_CheckInterval.getText());
            // Anything other than an NTP selection is stored as "URL".
            devInfo.setValue("LOCAL_CLOCK_SYNCH_TYPE", Type_NTP.isSelected() ? "NTP" : "URL");
            devInfo.setValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_URL", (String)LocalClockSynch_URL.getSelectedItem());
            devInfo.setValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_NTP", (String)LocalClockSynch_NTP.getSelectedItem());
            devInfo.setValue("LOCAL_CLOCK_SYNCH_MAX_DRIFT", LocalClockSynch_MaxDrift.getText());
		} else {
			// Play A Beep
			Toolkit.getDefaultToolkit().beep();
		}
		
		return bOK;
	}
	
	protected void createMainPanel() {
		
		// Labels are 140 pixels wide; each row is 20 pixels high, and rows are 25 pixels apart.
		int labelWidth = 140;
		
		int curTop = 5;
		
		JLabel LocalClockSynchChkInternalLabel = new JLabel("Check Interval (Min): ");
		LocalClockSynchChkInternalLabel.setSize(labelWidth, 20);
		LocalClockSynchChkInternalLabel.setLocation(5, curTop);
		this.add(LocalClockSynchChkInternalLabel);
		
		LocalClockSynch_CheckInterval = new JTextField();
		LocalClockSynch_CheckInterval.setSize(30, 20);
		LocalClockSynch_CheckInterval.setLocation(labelWidth, curTop);
		this.add(LocalClockSynch_CheckInterval);
		curTop += 25;
		
		JLabel LocalClockSynch_MaxDriftLabel = new JLabel("Max Allowed Correction (Min):");
		LocalClockSynch_MaxDriftLabel.setSize(labelWidth + 50, 20);
		LocalClockSynch_MaxDriftLabel.setLocation(5, curTop);
		this.add(LocalClockSynch_MaxDriftLabel);
		
		LocalClockSynch_MaxDrift = new JTextField();
		LocalClockSynch_MaxDrift.setSize(50, 20);
		// The max drift field starts 50 pixels further right than the others, to fit its longer
		// label.
		LocalClockSynch_MaxDrift.setLocation(labelWidth + 50, curTop);
		this.add(LocalClockSynch_MaxDrift);
		curTop += 25;
		
		Type = new ButtonGroup();

		Type_URL = new JRadioButton();
		Type_URL.setSize(20, 20);
		Type_URL.setLocation(5, curTop);
		this.add(Type_URL);
		
		JLabel LocalClockSynch_URLLabel = new JLabel("Time Server (URL): ");
		LocalClockSynch_URLLabel.setSize(labelWidth, 20);
		LocalClockSynch_URLLabel.setLocation(25, curTop);
		this.add(LocalClockSynch_URLLabel);
		
		LocalClockSynch_URL = new JComboBox();
		// Neither list is editable, so only the URL added here or a server from the fixed NTP list
		// can be chosen.
		LocalClockSynch_URL.setEditable(false);
		LocalClockSynch_URL.setSize(280, 20);
		LocalClockSynch_URL.setLocation(labelWidth + 10, curTop);
		LocalClockSynch_URL.addItem(defaultURL);
		this.add(LocalClockSynch_URL);
		Type.add(Type_URL);
		curTop += 25;
		
		Type_NTP = new JRadioButton();
		Type_NTP.setSize(20, 20);
		Type_NTP.setLocation(5, curTop);
		this.add(Type_NTP);
		Type.add(Type_NTP);
		
		JLabel LocalClockSynch_NTPLabel = new JLabel("Time Server (NTP): ");
		LocalClockSynch_NTPLabel.setSize(labelWidth, 20);
		LocalClockSynch_NTPLabel.setLocation(25, curTop);
		this.add(LocalClockSynch_NTPLabel);
		
		LocalClockSynch_NTP = new JComboBox();
		LocalClockSynch_NTP.setEditable(false);
		LocalClockSynch_NTP.setSize(280, 20);
		LocalClockSynch_NTP.setLocation(labelWidth + 10, curTop);
		for (int i=0; i<ntpServers.length;i++) {
			LocalClockSynch_NTP.addItem(ntpServers[i]);
		}
		this.add(LocalClockSynch_NTP);
	}
	
	/**
	 * The fixed list of NTP host names shown in the NTP list; its first entry is the default for a
	 * new device.
	 */
	final static String[] ntpServers = {
		"time-a.nist.gov",
		"time-b.nist.gov",
		"time-a.timefreq.bldrdoc.gov",
		"time-b.timefreq.bldrdoc.gov",
		"time-c.timefreq.bldrdoc.gov",
		"utcnist.colorado.edu",
		"time.nist.gov",
		"time-nw.nist.gov",
		"nist1.symmetricom.com",
		"nist1-dc.WiTime.net",
		"nist1-ny.WiTime.net",
		"nist1-sj.WiTime.net",
		"nist1.columbiacountyga.gov",
		"nist.expertsmi.com"
	};
	
}

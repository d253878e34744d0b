/*
 * Swing panel that edits a ZK clock's address, port and poll interval and stores them in
 * MWDeviceInfo as ZK_IP, ZK_PORT and ZK_POLL_INTERVAL. init must run first: it builds the fields
 * with createMainPanel and fills them, with defaults for a new device and stored values otherwise.
 * doSave then checks the fields and writes them back.
 */
package zeyt.mw.terms.zksoftware;

import java.awt.Color;
import java.awt.Toolkit;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;

/**
 * ZK clock settings: the clock's address and port, and how often it is polled.
 */
public class GUI_ZK_Settings extends JPanel implements MWDeviceSettings {

	protected boolean bNew = false;

	protected MWDeviceInfo devInfo;

	protected JTextField zkIP;
	protected JTextField zkPort;
	protected JTextField zkPollInterval;

	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		devInfo = _devInfo;

		bNew = bAddNew;

		// With no layout manager every component is placed by its own setSize and setLocation.
		setLayout(null);

		createMainPanel();

		// Defaults go in first, so a new device shows 4370 and 60; an existing device overwrites
		// them with its stored values.
		zkPort.setText("4370");
		zkPollInterval.setText("60");
		if (!bNew) {
			zkIP.setText(devInfo.getValue("ZK_IP", ""));
			zkPort.setText(devInfo.getValue("ZK_PORT", "4370"));
			zkPollInterval.setText(devInfo.getValue("ZK_POLL_INTERVAL", "60"));
		}
	}

	/**
	* This saves all settings for this device
	* @return true if the settings were valid and saved
	*/
	public boolean doSave() {
		boolean bOK = true;

		// Only the address is checked: a blank one is marked yellow and cleared, a beep sounds and
		// nothing is stored. Port and interval are stored as typed, trimmed.
		if (MWUtils.isBlank(zkIP.getText())) {
			bOK = false;
			zkIP.setBackground(Color.YELLOW);
			zkIP.setText("");
		}

		if (bOK == true) {
			devInfo.setValue("ZK_IP", zkIP.getText().trim());
			devInfo.setValue("ZK_PORT", zkPort.getText().trim());
			devInfo.setValue("ZK_POLL_INTERVAL", zkPollInterval.getText().trim());
		} else {
			Toolkit.getDefaultToolkit().beep();
		}

		return bOK;
	}

	protected void createMainPanel() {
		// Rows sit 25 px apart, at 5, 30 and 55, and every field starts at x = 140, the label
		// width.
		int curTop = 5;
		int labelWidth = 140;

		JLabel zkIPLabel = new JLabel("Clock Address: ");
			zkIPLabel.setSize(labelWidth, 20);
			zkIPLabel.setLocation(5, curTop);
			add(zkIPLabel);
		zkIP = new JTextField();
			zkIP.setSize(200, 20);
			zkIP.setLocation(labelWidth, curTop);
			add(zkIP);
		curTop += 25;

		JLabel zkPortLabel = new JLabel("Port: ");
			zkPortLabel.setSize(labelWidth, 20);
			zkPortLabel.setLocation(5, curTop);
			add(zkPortLabel);
		zkPort = new JTextField();
			zkPort.setSize(50, 20);
			zkPort.setLocation(labelWidth, curTop);
			add(zkPort);
		curTop += 25;

		JLabel zkPollIntervalLabel = new JLabel("Poll Every (Seconds): ");
			zkPollIntervalLabel.setSize(labelWidth, 20);
			zkPollIntervalLabel.setLocation(5, curTop);
			add(zkPollIntervalLabel);
		zkPollInterval = new JTextField();
			zkPollInterval.setSize(50, 20);
			zkPollInterval.setLocation(labelWidth, curTop);
			add(zkPollInterval);
	}
}

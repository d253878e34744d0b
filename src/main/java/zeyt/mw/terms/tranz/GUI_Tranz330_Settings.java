/*
 * Builds a fixed-position Swing form for a Tranz330 device's com port, two modem init strings, an
 * upload checkbox and restart times. When an existing device is edited, init fills the form from
 * the device info's stored keys, and doSave writes the same keys back. init must run before
 * doSave, because init stores the device info and creates the fields that doSave reads. doSave
 * stores nothing while the com port is blank.
 */
package zeyt.mw.terms.tranz;

import java.awt.Color;
import java.awt.Toolkit;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;

public class GUI_Tranz330_Settings extends JPanel implements MWDeviceSettings {
	private static final long serialVersionUID = -690651684642974122L;

	/**
	 * When true, init leaves every field empty instead of loading stored values.
	 */
	protected boolean bNew = false;

	protected MWDeviceInfo devInfo;

	protected JTextField tranz330ComPort;
	protected JTextField tranz330ModemInit2;
	protected JTextField tranz330ModemInit1;
	protected JCheckBox  tranz330AllowProgram;
	protected JTextField tranz330RestartAt;

	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		devInfo = _devInfo;

		bNew = bAddNew;

		// With no layout manager, each component keeps the bounds set in createMainPanel; a layout
		// manager would resize and move them.
		setLayout(null);

		createMainPanel();

		// Keys that are not stored fall back to empty text or an unchecked box.
		if (!bNew) {
			tranz330ComPort.setText(devInfo.getValue("TRANZ330_COM", ""));
			tranz330ModemInit1.setText(devInfo.getValue("TRANZ330_MODEM_INIT", ""));
			tranz330ModemInit2.setText(devInfo.getValue("TRANZ330_MODEM_INIT_2", ""));

			// doSave stores this checkbox as "1" or "0", and this boolean read turns that back
			// into a check state.
			tranz330AllowProgram.setSelected(devInfo.getValue("TRANZ330_ALLOW_UPLOAD", false));

			tranz330RestartAt.setText(devInfo.getValue("RESTART_AT_TIMES", ""));
		}
	}

	/**
	* This saves all settings for this device
	* @return true if the settings were valid and saved
	*/
	@Override
	public boolean doSave() {
		boolean bOK = true;

		String comPort = tranz330ComPort.getText();
		// Text that is only whitespace counts as blank. The field is turned yellow and cleared so
		// the user can see which entry is missing.
		if (comPort == null || comPort.trim().length() == 0) {
			bOK = false;
			tranz330ComPort.setBackground(Color.YELLOW);
			tranz330ComPort.setText("");
		}

		if (bOK == true) {
			// Only the com port is checked; the modem strings and restart times are stored exactly
			// as typed, even when empty.
			devInfo.setValue("TRANZ330_COM", tranz330ComPort.getText());
			devInfo.setValue("TRANZ330_MODEM_INIT", tranz330ModemInit1.getText());
			devInfo.setValue("TRANZ330_MODEM_INIT_2", tranz330ModemInit2.getText());
			devInfo.setValue("TRANZ330_ALLOW_UPLOAD", tranz330AllowProgram.isSelected() ? "1" : "0");

			devInfo.setValue("RESTART_AT_TIMES", tranz330RestartAt.getText());
		} else {
			// The beep marks a failed save, and in that case no key is written.
			Toolkit.getDefaultToolkit().beep();
		}

		return bOK;
	}

	protected void createMainPanel() {
		// Rows are 20 pixels high and 25 apart, so they start at y = 5, 30, 55, 80 and 105. Labels
		// sit at x = 5 and are 140 wide, and each input starts at x = 140.
		int curTop = 5;
		int labelWidth = 140;

		JLabel tranz330ComLabel = new JLabel("Com Port: ");
			tranz330ComLabel.setSize(labelWidth, 20);
			tranz330ComLabel.setLocation(5, curTop);
			add(tranz330ComLabel);
		tranz330ComPort = new JTextField();
			tranz330ComPort.setSize(50, 20);
			tranz330ComPort.setLocation(labelWidth, curTop);
			add(tranz330ComPort);
		curTop += 25;

		JLabel tranz330ModemInitLabel = new JLabel("Modem Init String #1: ");
			tranz330ModemInitLabel.setSize(labelWidth, 20);
			tranz330ModemInitLabel.setLocation(5, curTop);
			add(tranz330ModemInitLabel);
		tranz330ModemInit1 = new JTextField();
			tranz330ModemInit1.setSize(200, 20);
			tranz330ModemInit1.setLocation(labelWidth, curTop);
			add(tranz330ModemInit1);
		curTop += 25;

		JLabel tranz330ModemInitLabel2 = new JLabel("Modem Init String #2: ");
			tranz330ModemInitLabel2.setSize(labelWidth, 20);
			tranz330ModemInitLabel2.setLocation(5, curTop);
			add(tranz330ModemInitLabel2);
		tranz330ModemInit2 = new JTextField();
			tranz330ModemInit2.setSize(200, 20);
			tranz330ModemInit2.setLocation(labelWidth, curTop);
			add(tranz330ModemInit2);
		curTop += 25;

		JLabel tranz330AllowProgramLabel = new JLabel("Use For Programming: ");
			tranz330AllowProgramLabel.setSize(labelWidth, 20);
			tranz330AllowProgramLabel.setLocation(5, curTop);
			add(tranz330AllowProgramLabel);
		tranz330AllowProgram = new JCheckBox();
			tranz330AllowProgram.setSize(200, 20);
			tranz330AllowProgram.setLocation(labelWidth, curTop);
			add(tranz330AllowProgram);
		curTop += 25;

		JLabel tranz330RestartAtLabel = new JLabel("Restart At: ");
			tranz330RestartAtLabel.setSize(labelWidth, 20);
			tranz330RestartAtLabel.setLocation(5, curTop);
			add(tranz330RestartAtLabel);
		tranz330RestartAt = new JTextField();
			tranz330RestartAt.setSize(200, 20);
			tranz330RestartAt.setLocation(labelWidth, curTop);
			add(tranz330RestartAt);
	}
}

/*
 * Provides the settings panel for a punch web server device. init builds the widgets at fixed
 * positions, then fills them from the device info or, for a new device, from built-in defaults;
 * doSave validates the widgets and writes them back. Values are kept in the device info under
 * PUNCH_WEB_SERVER_ keys, so init and doSave must agree on key names and defaults. doSave is all
 * or nothing: it checks the port and clock size first, and writes all ten keys only if both pass.
 * Otherwise it stores nothing and beeps.
 */
package zeyt.mw.terms.webpunch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;

public class GUI_PunchWebServer_Settings extends JPanel implements MWDeviceSettings {

	private static final long serialVersionUID = -1193125040088717718L;

	@Override
	public boolean doSave() {
		boolean bOK = true;
		
		// Port Number
		int port = MWUtils.parseInt(fldPort.getText(),-1);
		// Any value not above zero fails, including the -1 fallback given to parseInt. The field
		// turns yellow and is reset to 8888, so saving again with the default can pass.
		if(port <= 0){
			bOK = false;
			fldPort.setBackground(Color.YELLOW);
			fldPort.setText("8888");
		}else{
			fldPort.setBackground(Color.WHITE);
		}
		// Clock Size
		int clockSize = MWUtils.parseInt(fldClockSize.getText(), -1);
		// Accepts 11 through 40 only: 10 or 41 fails, and the field is reset to 12, which lies
		// inside the range.
		if(clockSize > 10 && clockSize <= 40){
			fldClockSize.setBackground(Color.WHITE);
		}else{
			bOK = false;
			fldClockSize.setBackground(Color.YELLOW);
			fldClockSize.setText("12");
		}
		

		
		// Save the information
		if(bOK){
			// The message time out, title and message are stored exactly as typed; only the port
			// and clock size are checked.
			devInfo.setValue("PUNCH_WEB_SERVER_VALIDATION", fldMessageTimeout.getText());
			devInfo.setValue("PUNCH_WEB_SERVER_TITLE", fldTitle.getText());
			devInfo.setValue("PUNCH_WEB_SERVER_PORT", fldPort.getText());
			devInfo.setValue("PUNCH_WEB_SERVER_MESSAGE", fldMessageText.getText());
			// The clock and in/out flags go through the boolean setValue, while the three punch
			// requirements below are stored as the strings 1 and 0.
			devInfo.setValue("PUNCH_WEB_SERVER_CLOCK", clockOn.isSelected());
			devInfo.setValue("PUNCH_WEB_SERVER_CLOCK_SIZE", fldClockSize.getText());
			devInfo.setValue("PUNCH_WEB_SERVER_PUNCH_IN_OUT", fldPunchInOut.isSelected());
			
			devInfo.setValue("PUNCH_WEB_SERVER_USE_BADGE", fldUseBadge.isSelected() ? "1" : "0");
			devInfo.setValue("PUNCH_WEB_SERVER_USE_USERNAME", fldUseUsername.isSelected() ? "1" : "0");
			devInfo.setValue("PUNCH_WEB_SERVER_USE_PASSWORD", fldUsePassword.isSelected() ? "1" : "0");
		}else{
			Toolkit.getDefaultToolkit().beep();
		}
		
		return bOK;
	}

	/**
	 * Set by init from bAddNew; when true, init ignores stored values and shows defaults instead.
	 */
	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;
	
	protected JCheckBox clockOn;
	protected JCheckBox fldPunchInOut;
	protected JTextField fldPort;
	protected JTextField fldClockSize;
	protected JTextField fldMessageTimeout;
	protected JTextArea fldMessageText;
	protected JTextField fldTitle;

	protected JRadioButton fldUseUsername;
	protected JRadioButton fldUseBadge;
	protected JCheckBox fldUsePassword;
	
	
	@Override
	public void init(HandPunchMW hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		
		this.devInfo = _devInfo;
		this.bNew = bAddNew;
		
		// A null layout keeps the explicit sizes and locations from createMainPanel, and the
		// preferred size tells an enclosing layout how much room to give this panel.
		setLayout(null);
		setPreferredSize(new Dimension(320, 320));
		createMainPanel();			
			
		if(!bNew){
			// These fallbacks match the new-device branch for port 8888, message Welcome, title
			// Company Name, time out 6, and the clock shown at size 12.
			fldPort.setText(devInfo.getValue("PUNCH_WEB_SERVER_PORT", "8888"));
			fldMessageText.setText(devInfo.getValue("PUNCH_WEB_SERVER_MESSAGE", "Welcome"));
			fldTitle.setText(devInfo.getValue("PUNCH_WEB_SERVER_TITLE", "Company Name"));
			fldMessageTimeout.setText(devInfo.getValue("PUNCH_WEB_SERVER_VALIDATION","6"));
			
			fldUseBadge.setSelected(devInfo.getValue("PUNCH_WEB_SERVER_USE_BADGE", false));
			fldUseUsername.setSelected(devInfo.getValue("PUNCH_WEB_SERVER_USE_USERNAME", false));
			fldUsePassword.setSelected(devInfo.getValue("PUNCH_WEB_SERVER_USE_PASSWORD", true));
			
			fldPunchInOut.setSelected(devInfo.getValue("PUNCH_WEB_SERVER_PUNCH_IN_OUT", true));
			
			clockOn.setSelected(devInfo.getValue("PUNCH_WEB_SERVER_CLOCK", true));
			fldClockSize.setText(devInfo.getValue("PUNCH_WEB_SERVER_CLOCK_SIZE", "12"));
			
		}else{
			// A new device starts with badge and password required and the clock shown; the in/out
			// checkbox is not set here, so it keeps the unselected state it was created with.
			fldPort.setText("8888");
			fldClockSize.setText("12");
			fldMessageText.setText("Welcome");
			fldTitle.setText("Company Name");
			fldMessageTimeout.setText("6");
			clockOn.setSelected(true);
			
			fldUseBadge.setSelected(true);
			fldUseUsername.setSelected(false);
			fldUsePassword.setSelected(true);
			

			
		}
		
	}
	
	protected void createMainPanel(){

		// Rows step down 25 pixels, with labels at x 5 and inputs at x 150, the label width.
		int labelWidth = 150;
		int curTop = 5;
		
		// title LABEL
		JLabel title = new JLabel("Title: ");
		title.setSize(labelWidth, 20);
		title.setLocation(5, curTop);
		add(title);

		// title Field
		fldTitle = new JTextField();
		fldTitle.setSize(labelWidth, 20);
		fldTitle.setLocation(labelWidth, curTop);
		add(fldTitle);
		
		curTop += 25;
		
		// Port Number LABEL
		JLabel fldPortLabel = new JLabel("Web Server Port: ");
		fldPortLabel.setSize(labelWidth, 20);
		fldPortLabel.setLocation(5, curTop);
		add(fldPortLabel);

		// Port Number Field
		fldPort = new JTextField();
		fldPort.setSize(40, 20);
		fldPort.setLocation(labelWidth, curTop);
		add(fldPort);
		
		curTop += 25;

		// Username and badge are mutually exclusive
		ButtonGroup group = new ButtonGroup();
		fldUseUsername = new JRadioButton();
		fldUseBadge = new JRadioButton();
		group.add(fldUseUsername);
		group.add(fldUseBadge);
		fldUsePassword = new JCheckBox();
		
		// Use Badge or Username Checkbox Label
		JLabel lbToPunchRequire = new JLabel("To Punch Require: ");
		lbToPunchRequire.setSize(labelWidth, 20);
		lbToPunchRequire.setLocation(5, curTop);
		add(lbToPunchRequire);
				
		// Use Badge or Username
		fldUseUsername.setLocation(labelWidth, curTop);
		fldUseUsername.setSize(20,20);
		add(fldUseUsername);
		JLabel lbToPunchRequireUsername = new JLabel("Username");
		lbToPunchRequireUsername.setSize(60, 20);
		lbToPunchRequireUsername.setLocation(labelWidth+20, curTop);
		add(lbToPunchRequireUsername);
		
		
		fldUseBadge.setLocation(labelWidth+80, curTop);
		fldUseBadge.setSize(20,20);
		add(fldUseBadge);
		JLabel lbToPunchRequireBadge = new JLabel("Badge");
		lbToPunchRequireBadge.setSize(60, 20);
		lbToPunchRequireBadge.setLocation(labelWidth+100, curTop);
		add(lbToPunchRequireBadge);
		
		// Use Password
		fldUsePassword.setLocation(labelWidth+160, curTop);
		fldUsePassword.setSize(20,20);
		add(fldUsePassword);
		JLabel lbToPunchRequirePassword = new JLabel("Password");
		lbToPunchRequirePassword.setSize(80, 20);
		lbToPunchRequirePassword.setLocation(labelWidth+180, curTop);
		add(lbToPunchRequirePassword);
				
		curTop += 25;
				
		// Punch in Out Label
		JLabel fldPunchInOutLabel = new JLabel("Specify In or Out: ");
		fldPunchInOutLabel.setSize(labelWidth, 20);
		fldPunchInOutLabel.setLocation(5, curTop);
		add(fldPunchInOutLabel);

		// Punch in Out Checkbox
		fldPunchInOut = new JCheckBox();
		fldPunchInOut.setSize(20,20);
		fldPunchInOut.setLocation(labelWidth, curTop);
		add(fldPunchInOut);
		
		curTop += 25;
		
		// Clock Label
		JLabel clockLabel = new JLabel("Display Clock: ");
		clockLabel.setSize(labelWidth, 20);
		clockLabel.setLocation(5, curTop);
		add(clockLabel);

		// Clock Checkbox
		clockOn = new JCheckBox();
		clockOn.setSize(20,20);
		clockOn.setLocation(labelWidth, curTop);
		add(clockOn);
		
		curTop += 25;
		
		// Clock Size LABEL
		JLabel fldClockSizeLabel = new JLabel("Clock Size: ");
		fldClockSizeLabel.setSize(labelWidth, 20);
		fldClockSizeLabel.setLocation(5, curTop);
		add(fldClockSizeLabel);

		// Clock Size Field
		fldClockSize = new JTextField();
		fldClockSize.setSize(40, 20);
		fldClockSize.setLocation(labelWidth, curTop);
		add(fldClockSize);
		
		curTop += 25;

		// Validation Time
		JLabel fldMessageTimeoutLabel = new JLabel("Message Time Out (Sec): ");
		fldMessageTimeoutLabel.setSize(labelWidth, 20);
		fldMessageTimeoutLabel.setLocation(5, curTop);
		add(fldMessageTimeoutLabel);
				
		fldMessageTimeout = new JTextField();
		fldMessageTimeout.setSize(30, 20);
		fldMessageTimeout.setLocation(labelWidth, curTop);
		add(fldMessageTimeout);
				
		curTop += 25;
		
		// Message Text
		JLabel fldMessageTextLabel = new JLabel("Message: ");
		fldMessageTextLabel.setSize(labelWidth, 20);
		fldMessageTextLabel.setLocation(5, curTop);
		add(fldMessageTextLabel);

		fldMessageText = new JTextArea();
		JScrollPane fldMessageTextScrollingArea = new JScrollPane(fldMessageText);
		JPanel fldMessageTextPanel = new JPanel();
		fldMessageTextPanel.setLayout(new BorderLayout());
		fldMessageTextPanel.add(fldMessageTextScrollingArea, BorderLayout.CENTER);
		fldMessageTextPanel.setSize(340, 60);
		// The message text area sits in a scroll pane inside a BorderLayout panel, so it fills the
		// 340 by 60 box and scrolls when the text is longer; the box starts at 150 - 70 = 80.
		fldMessageTextPanel.setLocation(labelWidth - 70, curTop);
		add(fldMessageTextPanel);
				
		curTop += 65;
	}
}

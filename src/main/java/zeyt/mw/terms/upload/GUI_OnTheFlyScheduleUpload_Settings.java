/*
 * Edits one device's on-the-fly schedule upload settings: company short name, upload password,
 * file type, check interval in minutes, and whether the file comes from a local or an FTP source.
 * init lays out the common fields, then the source radio buttons, then both source sub-forms. The
 * shared curTop field passes each block's bottom edge to the next, so those three steps must run
 * in that order. For an existing device, init loads the stored values from devInfo under
 * ON_THE_FLY_SCHEDULE_UPLOAD_* keys. doSave checks every field, marks failures in yellow and
 * beeps, and writes everything back to devInfo only when all checks pass.
 */
package zeyt.mw.terms.upload;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
import zeyt.mw.terms.upload.forms.Form_FtpFile;
import zeyt.mw.terms.upload.forms.Form_LocalFile;

public class GUI_OnTheFlyScheduleUpload_Settings extends JPanel implements MWDeviceSettings {

	private static final long serialVersionUID = 3245012196204861047L;
	/**
	 * True when init is told the device is being added; stored values are then not loaded, so the
	 * fields start empty and the local-file button stays selected by default.
	 */
	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;
	protected JTextField ui_CompUploadShortName;
	protected JTextField ui_CompUploadPassword;
	protected JComboBox ui_FileType;
	protected JTextField ui_CheckInterval;

	protected String fileLocation;
	protected JRadioButton localFileButton;
	protected JRadioButton ftpFileButton;
	protected Form_LocalFile localFilePanel;
	protected Form_FtpFile ftpFilePanel;

	/**
	 * Running y-coordinate shared by the layout steps: it starts at 5, becomes 105 after
	 * createCommonSettingsPanel, and 130 after createFileSourceOption, which is the top both
	 * sub-forms are created at.
	 */
	protected int curTop = 5; // UI - Current top coordinate

	@Override
	public void init(final HandPunchMW _hpMW, final MWDeviceInfo _devInfo,
			final boolean bAddNew) {
		devInfo = _devInfo;
		bNew = bAddNew;
		// With no layout manager every component is placed by hand with setSize and setLocation,
		// so the panel's preferred size has to be given explicitly at the end of init.
		setLayout(null);
		createCommonSettingsPanel();
		createFileSourceOption();

		localFilePanel = new Form_LocalFile("ON_THE_FLY_SCHEDULE_UPLOAD",
				curTop, devInfo);
		this.add(localFilePanel.getPanel());
		ftpFilePanel = new Form_FtpFile("ON_THE_FLY_SCHEDULE_UPLOAD", curTop,
				devInfo);
		this.add(ftpFilePanel.getPanel());

		// Keys missing from devInfo fall back to an empty string, index 0 or "LOCAL", so a partly
		// stored device still loads.
		if (!bNew) {
			ui_CompUploadShortName.setText(devInfo.getValue(
					"ON_THE_FLY_SCHEDULE_UPLOAD_COMP_SHORT_NAME", ""));
			ui_CompUploadPassword.setText(devInfo.getValue(
					"ON_THE_FLY_SCHEDULE_UPLOAD_UPLOAD_PWD", ""));
			// The stored value is a combo index (CSV 0, Excel 1, Excel CSV 2), so it must lie in
			// 0..2 for setSelectedIndex. Reordering the items in createCommonSettingsPanel would
			// change what saved indexes mean.
			ui_FileType.setSelectedIndex(devInfo.getValue(
					"ON_THE_FLY_SCHEDULE_UPLOAD_FILE_TYPE", 0));
			ui_CheckInterval.setText(devInfo.getValue(
					"ON_THE_FLY_SCHEDULE_UPLOAD_CHECK_INTERVAL", ""));
			fileLocation = devInfo.getValue(
					"ON_THE_FLY_SCHEDULE_UPLOAD_FILE_LOCATION", "LOCAL");
			// Any stored location other than "LOCAL" takes the FTP branch. Only that branch has to
			// flip the radio buttons, because the local button starts selected.
			if (fileLocation.equals("LOCAL")) {
				// Only the sub-form matching the stored location is asked for its values.
				localFilePanel.getValues();
				ftpFilePanel.setVisibility(false);
				localFilePanel.setVisibility(true);
			} else {
				ftpFilePanel.getValues();
				localFilePanel.setVisibility(false);
				ftpFilePanel.setVisibility(true);
				localFileButton.setSelected(false);
				ftpFileButton.setSelected(true);
			}
		}

		setPreferredSize(new Dimension(320, 490));
	}// ~

	@Override
	public boolean doSave() {
		boolean bOK = true;
		// A default of -1 makes empty or non-numeric text fail the check below; for example "abc"
		// gives -1 and "0" gives 0, and both are rejected.
		int checkIntValue = MWUtils.parseInt(ui_CheckInterval.getText(), -1);
		if (checkIntValue <= 0) {
			bOK = false;
			ui_CheckInterval.setBackground(Color.YELLOW);
			// The field is reset to 5 but bOK stays false, so nothing is saved this time and the
			// user must press save again to accept the suggested value.
			ui_CheckInterval.setText("5");
		} else {
			ui_CheckInterval.setBackground(Color.WHITE);
		}
		if (MWUtils.isBlank(ui_CompUploadShortName.getText())) {
			bOK = false;
			ui_CompUploadShortName.setBackground(Color.YELLOW);
		} else {
			ui_CompUploadShortName.setBackground(Color.WHITE);
		}
		if (MWUtils.isBlank(ui_CompUploadPassword.getText())) {
			bOK = false;
			ui_CompUploadPassword.setBackground(Color.YELLOW);
		} else {
			ui_CompUploadPassword.setBackground(Color.WHITE);
		}
		// Only the sub-form for the selected source is checked, so a half-filled hidden sub-form
		// does not block saving.
		if (localFileButton.isSelected()) {
			if (!localFilePanel.checkValues()) {
				bOK = false;
			}
		} else {
			if (!ftpFilePanel.checkValues()) {
				bOK = false;
			}
		}

		// Values are written only after every check has passed, so devInfo is never left with part
		// of a save.
		if (bOK) {
			devInfo.setValue("ON_THE_FLY_SCHEDULE_UPLOAD_COMP_SHORT_NAME",
					ui_CompUploadShortName.getText());
			devInfo.setValue("ON_THE_FLY_SCHEDULE_UPLOAD_UPLOAD_PWD",
					ui_CompUploadPassword.getText());
			devInfo.setValue("ON_THE_FLY_SCHEDULE_UPLOAD_FILE_TYPE",
					ui_FileType.getSelectedIndex());
			devInfo.setValue("ON_THE_FLY_SCHEDULE_UPLOAD_CHECK_INTERVAL",
					ui_CheckInterval.getText());

			if (localFileButton.isSelected()) {
				devInfo.setValue("ON_THE_FLY_SCHEDULE_UPLOAD_FILE_LOCATION",
						"LOCAL");
				// The chosen sub-form is written as entered; the other one is cleared before it is
				// written, so its stored entries take its cleared contents.
				localFilePanel.writeValues();
				ftpFilePanel.clear();
				ftpFilePanel.writeValues();
			} else {
				devInfo.setValue("ON_THE_FLY_SCHEDULE_UPLOAD_FILE_LOCATION",
						"FTP");
				ftpFilePanel.writeValues();
				localFilePanel.clear();
				localFilePanel.writeValues();
			}
		} else {
			// On failure nothing is stored; the beep and the yellow backgrounds are the only
			// feedback.
			Toolkit.getDefaultToolkit().beep();
		}
		return bOK;
	}// ~

	protected void createCommonSettingsPanel() {
		// Used both as the label width and as the x position of the input fields, so each input
		// starts where its label ends; rows are 25 pixels apart for 20-pixel-high controls.
		final int labelWidth = 140;
		int curTopLocal = 5;

		final JLabel uiUpdCompShortNameLabel = new JLabel(
				"Company Short Name: ");
		uiUpdCompShortNameLabel.setSize(labelWidth, 20);
		uiUpdCompShortNameLabel.setLocation(5, curTopLocal);
		this.add(uiUpdCompShortNameLabel);
		ui_CompUploadShortName = new JTextField();
		ui_CompUploadShortName.setSize(100, 20);
		ui_CompUploadShortName.setLocation(labelWidth, curTopLocal);
		this.add(ui_CompUploadShortName);
		curTopLocal += 25;

		final JLabel uiUpdCompPasswordLabel = new JLabel("Upload Password: ");
		uiUpdCompPasswordLabel.setSize(labelWidth, 20);
		uiUpdCompPasswordLabel.setLocation(5, curTopLocal);
		this.add(uiUpdCompPasswordLabel);
		ui_CompUploadPassword = new JTextField();
		ui_CompUploadPassword.setSize(100, 20);
		ui_CompUploadPassword.setLocation(labelWidth, curTopLocal);
		this.add(ui_CompUploadPassword);
		curTopLocal += 25;

		final JLabel uiUpdFileTypeLabel = new JLabel("File Type: ");
		uiUpdFileTypeLabel.setSize(labelWidth, 20);
		uiUpdFileTypeLabel.setLocation(5, curTopLocal);
		this.add(uiUpdFileTypeLabel);
		ui_FileType = new JComboBox();
		ui_FileType.addItem("CSV");
		ui_FileType.addItem("Excel");
		ui_FileType.addItem("Excel CSV");
		ui_FileType.setSize(100, 20);
		ui_FileType.setLocation(labelWidth, curTopLocal);
		this.add(ui_FileType);
		curTopLocal += 25;

		final JLabel uiUpdChkInternalLabel = new JLabel(
				"Check Interval (Min): ");
		uiUpdChkInternalLabel.setSize(labelWidth, 20);
		uiUpdChkInternalLabel.setLocation(5, curTopLocal);
		this.add(uiUpdChkInternalLabel);
		ui_CheckInterval = new JTextField();
		ui_CheckInterval.setSize(30, 20);
		ui_CheckInterval.setLocation(labelWidth, curTopLocal);
		this.add(ui_CheckInterval);
		curTopLocal += 25;
		// Hands the bottom of this block to the next one: 5 + 4 rows × 25 = 105.
		curTop = curTopLocal;
	}// ~

	/**
	 * Button for select local file or ftp file.
	 */
	protected void createFileSourceOption() {
		// Positions along the row: the caption at x 5, "Local file:" at 140, the local radio at
		// 195, "FTP file:" at 220 and the FTP radio at 268.
		final int labelWidth = 60;
		int curLeft = 5;

		final JLabel fileLocationLabel = new JLabel("File location: ");
		fileLocationLabel.setSize(140, 20);
		fileLocationLabel.setLocation(curLeft, curTop);
		this.add(fileLocationLabel);
		curLeft += 135;
		final JLabel localFileLabel = new JLabel("Local file: ");
		localFileLabel.setSize(labelWidth, 20);
		localFileLabel.setLocation(curLeft, curTop);
		this.add(localFileLabel);
		curLeft += 55;

		localFileButton = new JRadioButton("localFile");
		localFileButton.setSelected(true);
		localFileButton.setSize(20, 20);
		localFileButton.setLocation(curLeft, curTop);
		localFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				showFileUploadPanel("local");
			}
		});
		curLeft += 25;

		final JLabel ftpFileLabel = new JLabel("FTP file: ");
		ftpFileLabel.setSize(labelWidth, 20);
		ftpFileLabel.setLocation(curLeft, curTop);
		this.add(ftpFileLabel);
		curLeft += 48;
		ftpFileButton = new JRadioButton("ftpFile");
		ftpFileButton.setSize(20, 20);
		ftpFileButton.setLocation(curLeft, curTop);
		ftpFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				showFileUploadPanel("ftp");
			}
		});
		curLeft += 25;

		// Grouping makes the two radio buttons exclusive, so localFileButton.isSelected alone
		// tells doSave which source is chosen.
		final ButtonGroup fileLocationGroup = new ButtonGroup();
		fileLocationGroup.add(localFileButton);
		fileLocationGroup.add(ftpFileButton);

		this.add(localFileLabel);
		this.add(localFileButton);

		this.add(ftpFileLabel);
		this.add(ftpFileButton);

		// Moves below the radio row, giving 130 as the top for the sub-forms created next in init.
		curTop += 25;
	}// ~

	/**
	 * Shows one sub-form and hides the other; any string other than "local" or "ftp" changes
	 * nothing. The radio listeners call it, and they rely on init having created both sub-forms.
	 */
	protected void showFileUploadPanel(final String location) {
		if (location.equals("local")) {
			ftpFilePanel.setVisibility(false);
			localFilePanel.setVisibility(true);
		} else if (location.equals("ftp")) {
			localFilePanel.setVisibility(false);
			ftpFilePanel.setVisibility(true);
		}
	}// ~

} // class

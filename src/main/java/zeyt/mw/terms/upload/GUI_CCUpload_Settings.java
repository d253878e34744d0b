/*
 * Builds a hand-positioned settings panel for a device's upload job: company short name, upload
 * password, file type, check interval in minutes, and a local/FTP radio choice that switches
 * between two sub-forms. init must run first; it lays out the common rows, then the source row,
 * then both forms at the shared curTop, and for an existing device fills the fields from devInfo.
 * doSave checks every field, marks bad ones yellow and beeps on failure. Only when all checks pass
 * does it write the values back to devInfo, including the choice of source.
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

public class GUI_CCUpload_Settings extends JPanel implements MWDeviceSettings {
	private static final long	serialVersionUID	= 7676850127039781525L;

	/**
	 * When true, init loads nothing from devInfo, so the fields start empty and the local source
	 * stays selected.
	 */
	protected boolean			bNew				= false;
	protected MWDeviceInfo		devInfo;

	protected JTextField		uiUpload_CompUploadShortName;
	protected JTextField		uiUpload_CompUploadPassword;
	protected JComboBox			uiUpload_FileType;
	protected JTextField		uiUpload_CheckInterval;

	/**
	 * Set only in init for an existing device; "LOCAL" picks the local form and any other stored
	 * value picks the FTP form.
	 */
	protected String			fileLocation;
	protected JRadioButton		localFileButton;
	protected JRadioButton		ftpFileButton;
	protected Form_LocalFile	localFilePanel;
	protected Form_FtpFile		ftpFilePanel;

	/**
	 * Vertical cursor in pixels shared by the builder methods: the common rows leave it at 105 (5
	 * + 4 × 25), and the source row moves it to 130. Both forms are then placed at 130 on top of
	 * each other, and only visibility decides which one shows.
	 */
	protected int				curTop				= 5;

	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		devInfo = _devInfo;
		bNew = bAddNew;

		// With no layout manager every child is sized and placed by hand, and the preferred size
		// set at the end of init is the only size that containers see.
		setLayout(null);

		// COMMON SETTINGS AND FILE SOURCE
		createCommonSettingsPanel();
		// Must come after createCommonSettingsPanel, because it places its row at the curTop that
		// method leaves, and the forms below need the value it advances to.
		createFileSourceOption();

		// LOCAL FILE FORM
		localFilePanel = new Form_LocalFile("CCPUPLOAD", curTop, devInfo);
		add(localFilePanel.getPanel());

		// REMOTE FILE FORM
		ftpFilePanel = new Form_FtpFile("CCPUPLOAD", curTop, devInfo);
		add(ftpFilePanel.getPanel());

		// Only the form that matches the stored location is asked for getValues. The radio buttons
		// change only in the FTP branch, because the local button is already selected by default.
		if (!bNew) {
			uiUpload_CompUploadShortName.setText(devInfo.getValue("CCPUPLOAD_COMP_SHORT_NAME", ""));
			uiUpload_CompUploadPassword.setText(devInfo.getValue("CCPUPLOAD_UPLOAD_PWD", ""));
			// JComboBox matches this new item against its list through ComboItem.equals and
			// selects the list's own item. An id that is not in the list leaves the current
			// selection, which is the first item. A missing key falls back to "CSV_CC".
			uiUpload_FileType.setSelectedItem(new ComboItem(devInfo.getValue("CCPUPLOAD_FILE_TYPE", "CSV_CC")));
			uiUpload_CheckInterval.setText(devInfo.getValue("CCPUPLOAD_CHECK_INTERVAL", ""));

			// UPLOAD FILE LOCATION
			fileLocation = devInfo.getValue("CCPUPLOAD_FILE_LOCATION", "LOCAL");
			if (fileLocation.equals("LOCAL")) {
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
	}

	public boolean doSave() {
		boolean bOK = true;

		// Check Interval
		int checkIntValue = MWUtils.parseInt(uiUpload_CheckInterval.getText(), -1);
		if (checkIntValue <= 0) {
			bOK = false;
			uiUpload_CheckInterval.setBackground(Color.YELLOW);
			uiUpload_CheckInterval.setText("5");
		} else {
			uiUpload_CheckInterval.setBackground(Color.WHITE);
		}

		// Company short name
		if (MWUtils.isBlank(uiUpload_CompUploadShortName.getText())) {
			bOK = false;
			uiUpload_CompUploadShortName.setBackground(Color.YELLOW);
		} else {
			uiUpload_CompUploadShortName.setBackground(Color.WHITE);
		}

		// Upload password
		if (MWUtils.isBlank(uiUpload_CompUploadPassword.getText())) {
			bOK = false;
			uiUpload_CompUploadPassword.setBackground(Color.YELLOW);
		} else {
			uiUpload_CompUploadPassword.setBackground(Color.WHITE);
		}

		// File source fields
		if (localFileButton.isSelected()) {
			if (!localFilePanel.checkValues()) {
				bOK = false;
			}
		} else if (!ftpFilePanel.checkValues()) {
			bOK = false;
		}

		// Nothing is written unless every check passed, so a failed save leaves the stored
		// settings as they were.
		if (bOK) {
			// Save values
			devInfo.setValue("CCPUPLOAD_COMP_SHORT_NAME", uiUpload_CompUploadShortName.getText());
			devInfo.setValue("CCPUPLOAD_UPLOAD_PWD", uiUpload_CompUploadPassword.getText());
			// Stores the item's id rather than its display text, because init matches on that id.
			devInfo.setValue("CCPUPLOAD_FILE_TYPE", ((ComboItem) uiUpload_FileType.getSelectedItem()).id);
			devInfo.setValue("CCPUPLOAD_CHECK_INTERVAL", uiUpload_CheckInterval.getText());

			if (localFileButton.isSelected()) {
				devInfo.setValue("CCPUPLOAD_FILE_LOCATION", "LOCAL");

				localFilePanel.writeValues();

				// The unselected form is cleared before its writeValues, so its keys follow that
				// cleared state instead of keeping the settings of the other source.
				ftpFilePanel.clear();
				ftpFilePanel.writeValues();
			} else {
				devInfo.setValue("CCPUPLOAD_FILE_LOCATION", "FTP");

				ftpFilePanel.writeValues();

				localFilePanel.clear();
				localFilePanel.writeValues();
			}
		} else {
			// A beep is the only feedback besides the yellow fields; no message is shown.
			Toolkit.getDefaultToolkit().beep();
		}

		return bOK;
	}

	/**
	 * Each row puts a label at x=5 and its input at x=140, and rows are 25 px apart.
	 */
	protected void createCommonSettingsPanel() {
		int labelWidth = 140;
		int curTopLocal = 5;

		// Company short name label
		JLabel uiUpdCompShortNameLabel = new JLabel("Company Short Name: ");
		uiUpdCompShortNameLabel.setSize(labelWidth, 20);
		uiUpdCompShortNameLabel.setLocation(5, curTopLocal);
		add(uiUpdCompShortNameLabel);

		uiUpload_CompUploadShortName = new JTextField();
		uiUpload_CompUploadShortName.setSize(100, 20);
		uiUpload_CompUploadShortName.setLocation(labelWidth, curTopLocal);
		add(uiUpload_CompUploadShortName);
		curTopLocal += 25;

		// Password label
		JLabel uiUpdCompPasswordLabel = new JLabel("Upload Password: ");
		uiUpdCompPasswordLabel.setSize(labelWidth, 20);
		uiUpdCompPasswordLabel.setLocation(5, curTopLocal);
		add(uiUpdCompPasswordLabel);

		uiUpload_CompUploadPassword = new JTextField();
		uiUpload_CompUploadPassword.setSize(100, 20);
		uiUpload_CompUploadPassword.setLocation(labelWidth, curTopLocal);
		add(uiUpload_CompUploadPassword);
		curTopLocal += 25;

		// File type label
		JLabel uiUpdFileTypeLabel = new JLabel("File Type: ");
		uiUpdFileTypeLabel.setSize(labelWidth, 20);
		uiUpdFileTypeLabel.setLocation(5, curTopLocal);
		add(uiUpdFileTypeLabel);

		// Items appear in the order they are added, and the first one is selected until init or
		// the user changes it.
		uiUpload_FileType = new JComboBox();
		uiUpload_FileType.addItem(new ComboItem("Excel_CC"));
		uiUpload_FileType.addItem(new ComboItem("Excel_CC2"));
		uiUpload_FileType.addItem(new ComboItem("CSV_CC"));
		uiUpload_FileType.addItem(new ComboItem("CSV_CC2"));
		uiUpload_FileType.addItem(new ComboItem("ExcelCSV_CC"));
		uiUpload_FileType.addItem(new ComboItem("ExcelCSV_CC2"));
		uiUpload_FileType.addItem(new ComboItem("XML_XmlCC"));

		uiUpload_FileType.setSize(250, 20);
		uiUpload_FileType.setLocation(labelWidth, curTopLocal);
		add(uiUpload_FileType);
		curTopLocal += 25;

		// Check interval
		JLabel uiUpdChkInternalLabel = new JLabel("Check Interval (Min): ");
		uiUpdChkInternalLabel.setSize(labelWidth, 20);
		uiUpdChkInternalLabel.setLocation(5, curTopLocal);
		add(uiUpdChkInternalLabel);

		uiUpload_CheckInterval = new JTextField();
		uiUpload_CheckInterval.setSize(30, 20);
		uiUpload_CheckInterval.setLocation(labelWidth, curTopLocal);
		add(uiUpload_CheckInterval);
		curTopLocal += 25;

		curTop = curTopLocal;
	}

	/**
	 * Lays out a single row, with x moving 5 → 140 → 195 → 220 → 268 for the "File location"
	 * label, the local label, the local button, the FTP label and the FTP button.
	 */
	protected void createFileSourceOption() {
		int labelWidth = 60;
		int curLeft = 5;

		JLabel fileLocationLabel = new JLabel("File location: ");
		fileLocationLabel.setSize(140, 20);
		fileLocationLabel.setLocation(curLeft, curTop);
		add(fileLocationLabel);
		curLeft += 135;

		JLabel localFileLabel = new JLabel("Local file: ");
		localFileLabel.setSize(labelWidth, 20);
		localFileLabel.setLocation(curLeft, curTop);
		add(localFileLabel);
		curLeft += 55;

		localFileButton = new JRadioButton("localFile");
		// Local is the default source for a new device, which matches the local branch in init
		// needing no radio change.
		localFileButton.setSelected(true);
		localFileButton.setSize(20, 20);
		localFileButton.setLocation(curLeft, curTop);
		localFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showFileUploadPanel("local");
			}
		});
		curLeft += 25;

		JLabel ftpFileLabel = new JLabel("FTP file: ");
		ftpFileLabel.setSize(labelWidth, 20);
		ftpFileLabel.setLocation(curLeft, curTop);
		add(ftpFileLabel);
		curLeft += 48;

		ftpFileButton = new JRadioButton("ftpFile");
		ftpFileButton.setSize(20, 20);
		ftpFileButton.setLocation(curLeft, curTop);
		ftpFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showFileUploadPanel("ftp");
			}
		});
		curLeft += 25;

		// The group keeps the two buttons mutually exclusive; the listeners only swap which form
		// is visible.
		ButtonGroup fileLocationGroup = new ButtonGroup();
		fileLocationGroup.add(localFileButton);
		fileLocationGroup.add(ftpFileButton);

		add(localFileLabel);
		add(localFileButton);
		add(ftpFileLabel);
		add(ftpFileButton);

		curTop += 25;
	}

	/**
	 * Any string other than "local" or "ftp" changes nothing.
	 */
	protected void showFileUploadPanel(String location) {
		if (location.equals("local")) {
			ftpFilePanel.setVisibility(false);
			localFilePanel.setVisibility(true);
		} else if (location.equals("ftp")) {
			localFilePanel.setVisibility(false);
			ftpFilePanel.setVisibility(true);
		}
	}

	/**
	 * Wraps a stored file-type id; toString gives the label shown in the combo box.
	 */
	public class ComboItem {
		protected String	id;

		public ComboItem(String id) {
			this.id = id;
		}

		public String toString() {
			// A null id shows "- Not Selected -", and an id outside the known seven shows an empty
			// label.
			if (id == null) return "- Not Selected -";
			if ("Excel_CC".equals(id)) return "Excel Standard Layout";
			if ("Excel_CC2".equals(id)) return "Excel Extended Layout";
			if ("CSV_CC".equals(id)) return "CSV Standard Layout";
			if ("CSV_CC2".equals(id)) return "CSV Extended Layout";
			if ("ExcelCSV_CC".equals(id)) return "CSV(Excel) Standard Layout";
			if ("ExcelCSV_CC2".equals(id)) return "CSV(Excel) Extended Layout";
			if ("XML_XmlCC".equals(id)) return "XML";
			return "";
		}

		/**
		 * Equality is by id alone, compared through MWUtils.equals; init relies on this to select
		 * a stored type with a freshly built item.
		 */
		public boolean equals(Object o) {
			if (o instanceof ComboItem && MWUtils.equals(this.id, ((ComboItem) o).id)) return true;
			return false;
		}
	}
}

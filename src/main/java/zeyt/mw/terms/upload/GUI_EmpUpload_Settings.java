/*
 * Builds an absolutely positioned settings panel for an employee upload device entry and moves its
 * values to and from the device info under keys starting with EMPUPLOAD. init must run first: it
 * lays out the common fields, then the local/FTP radio row, then both file-source forms at the
 * same vertical offset, and for an existing entry loads stored values and shows the form for the
 * stored location. doSave checks the fields and the selected form, marking failures yellow, and
 * writes back only when every check passes. The radio buttons switch the visible form through
 * showFileUploadPanel.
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

public class GUI_EmpUpload_Settings extends JPanel implements MWDeviceSettings {
	private static final long serialVersionUID = -5608854490478643381L;
	
	/**
	 * When true the entry is being added, so init leaves every field at its default instead of
	 * reading stored values.
	 */
	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;

	protected JTextField empUpload_CompUploadShortName;
	protected JTextField empUpload_CompUploadPassword;
	protected JComboBox empUpload_FileType;
	protected JTextField empUpload_FilePreProcessorName;
	protected JTextField empUpload_CheckInterval;
	/**
	 * Stored location read in init: "LOCAL" selects the local form, and any other value selects
	 * FTP.
	 */
	protected String fileLocation;
	protected JRadioButton localFileButton;
	protected JRadioButton ftpFileButton;
	
	protected Form_LocalFile localFilePanel;
	protected Form_FtpFile ftpFilePanel;

	/**
	 * Running vertical offset in pixels shared by the layout methods: 130 after the common rows (5
	 * + 5×25), 155 after the radio row, where both forms are then placed, overlapping so only one
	 * should be visible.
	 */
	protected int curTop = 5;

	public GUI_EmpUpload_Settings(){ }

	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew){
		devInfo = _devInfo;
		bNew = bAddNew;
		
		// With no layout manager every component needs an explicit size and location, and the
		// preferred size set at the end of init is what a parent container sees.
		setLayout(null);
		
		// Order matters: each step reads curTop as left by the previous one, so swapping these
		// calls would stack components on top of each other.
		createCommonSettingsPanel();

		createFileSourceOption();

		localFilePanel = new Form_LocalFile("EMPUPLOAD", curTop, devInfo);
		add(localFilePanel.getPanel());

		ftpFilePanel = new Form_FtpFile("EMPUPLOAD", curTop, devInfo);
		add(ftpFilePanel.getPanel());

		if (!bNew) {
			empUpload_CompUploadShortName.setText(devInfo.getValue("EMPUPLOAD_COMP_SHORT_NAME", ""));
			empUpload_CompUploadPassword.setText(devInfo.getValue("EMPUPLOAD_UPLOAD_PWD", ""));
			// The file type is stored as a combo index, so the default 0 selects the first item,
			// CSV.
			empUpload_FileType.setSelectedIndex(devInfo.getValue("EMPUPLOAD_FILE_TYPE", 0));
			empUpload_FilePreProcessorName.setText(devInfo.getValue("EMPUPLOAD_FILE_PREPROCESSER_NAME", ""));
			empUpload_CheckInterval.setText(devInfo.getValue("EMPUPLOAD_CHECK_INTERVAL", ""));

			fileLocation = devInfo.getValue("EMPUPLOAD_FILE_LOCATION", "LOCAL");
			// Only the form for the stored location gets getValues and is shown; the local button
			// starts selected, so only the FTP branch flips the radio buttons.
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

	/**
	 * Every check runs even after one fails, so all bad fields are highlighted in one pass; on any
	 * failure nothing is written, the toolkit beeps and false is returned.
	 */
	public boolean doSave(){
		boolean bOK = true;
		// Empty or non-numeric text yields -1, so "", "abc" and "0" all fail; the field is then
		// reset to "5" but stays yellow, so saving again without edits passes this check.
		int checkIntValue = MWUtils.parseInt(empUpload_CheckInterval.getText(), -1);
		if (checkIntValue <= 0) {
			bOK = false;
			empUpload_CheckInterval.setBackground(Color.YELLOW);
			empUpload_CheckInterval.setText("5");
		} else
			empUpload_CheckInterval.setBackground(Color.WHITE);
		
		if (MWUtils.isBlank(empUpload_CompUploadShortName.getText())) {
			bOK = false;
			empUpload_CompUploadShortName.setBackground(Color.YELLOW);
		} else
			empUpload_CompUploadShortName.setBackground(Color.WHITE);
		
		if (MWUtils.isBlank(empUpload_CompUploadPassword.getText())) {
			bOK = false;
			empUpload_CompUploadPassword.setBackground(Color.YELLOW);
		} else
			empUpload_CompUploadPassword.setBackground(Color.WHITE);
		
		// Only the form for the selected source is validated; the hidden one may hold anything.
		if (localFileButton.isSelected()) {
			if (!localFilePanel.checkValues()) {
				bOK = false;
			}
		} else {
			if (!ftpFilePanel.checkValues()){
				bOK = false;
			}
		}
		
		if (bOK) {
			devInfo.setValue("EMPUPLOAD_COMP_SHORT_NAME", empUpload_CompUploadShortName.getText());
			devInfo.setValue("EMPUPLOAD_UPLOAD_PWD", empUpload_CompUploadPassword.getText());
			devInfo.setValue("EMPUPLOAD_FILE_TYPE", empUpload_FileType.getSelectedIndex());
			devInfo.setValue("EMPUPLOAD_FILE_PREPROCESSER_NAME", empUpload_FilePreProcessorName.getText());
			// The interval is stored as the typed text, not the parsed number, so " 10" might be
			// saved as entered if MWUtils.parseInt accepts it.
			devInfo.setValue("EMPUPLOAD_CHECK_INTERVAL", empUpload_CheckInterval.getText());
			
			// The chosen form writes its values, while the other form is cleared and then written,
			// so the settings for the unused source are overwritten with that cleared state.
			if (localFileButton.isSelected()) {
				devInfo.setValue("EMPUPLOAD_FILE_LOCATION", "LOCAL");
				localFilePanel.writeValues();
				ftpFilePanel.clear();
				ftpFilePanel.writeValues();
			} else {
				devInfo.setValue("EMPUPLOAD_FILE_LOCATION", "FTP");
				ftpFilePanel.writeValues();
				localFilePanel.clear();
				localFilePanel.writeValues();
			}
		} else
			Toolkit.getDefaultToolkit().beep();
		
		return bOK;
	}
	
	/**
	 * Five label/field rows 25 pixels apart from y=5, labels at x=5 and fields at x=155, after
	 * which curTop is left at 130.
	 */
	protected void createCommonSettingsPanel(){
		int labelWidth = 155;
		int curTopLocal = 5;

		JLabel empUpdCompShortNameLabel = new JLabel("Company Short Name: ");
		empUpdCompShortNameLabel.setSize(labelWidth, 20);
		empUpdCompShortNameLabel.setLocation(5, curTopLocal);
		add(empUpdCompShortNameLabel);

		empUpload_CompUploadShortName = new JTextField();
		empUpload_CompUploadShortName.setSize(100, 20);
		empUpload_CompUploadShortName.setLocation(labelWidth, curTopLocal);
		add(empUpload_CompUploadShortName);

		curTopLocal += 25;
		JLabel empUpdCompPasswordLabel = new JLabel("Upload Password: ");
		empUpdCompPasswordLabel.setSize(labelWidth, 20);
		empUpdCompPasswordLabel.setLocation(5, curTopLocal);
		add(empUpdCompPasswordLabel);

		empUpload_CompUploadPassword = new JTextField();
		empUpload_CompUploadPassword.setSize(100, 20);
		empUpload_CompUploadPassword.setLocation(labelWidth, curTopLocal);
		add(empUpload_CompUploadPassword);

		curTopLocal += 25;
		JLabel empUpdFileTypeLabel = new JLabel("File Type: ");
		empUpdFileTypeLabel.setSize(labelWidth, 20);
		empUpdFileTypeLabel.setLocation(5, curTopLocal);
		add(empUpdFileTypeLabel);

		// Item order defines the stored index (CSV 0, Excel 1, Excel CSV 2, XML 3), so reordering
		// or inserting items changes what saved indexes mean.
		empUpload_FileType = new JComboBox();
		empUpload_FileType.addItem("CSV");
		empUpload_FileType.addItem("Excel");
		empUpload_FileType.addItem("Excel CSV");
		empUpload_FileType.addItem("XML");
		empUpload_FileType.setSize(100, 20);
		empUpload_FileType.setLocation(labelWidth, curTopLocal);
		add(empUpload_FileType);

		curTopLocal += 25;
		JLabel empUpdFilePreProcessorNameLabel = new JLabel("File Pre-Processor Name: ");
		empUpdFilePreProcessorNameLabel.setSize(labelWidth, 20);
		empUpdFilePreProcessorNameLabel.setLocation(5, curTopLocal);
		add(empUpdFilePreProcessorNameLabel);

		empUpload_FilePreProcessorName = new JTextField();
		empUpload_FilePreProcessorName.setSize(100, 20);
		empUpload_FilePreProcessorName.setLocation(labelWidth, curTopLocal);
		add(empUpload_FilePreProcessorName);

		curTopLocal += 25;
		JLabel empUpdChkInternalLabel = new JLabel("Check Interval (Min): ");
		empUpdChkInternalLabel.setSize(labelWidth, 20);
		empUpdChkInternalLabel.setLocation(5, curTopLocal);
		add(empUpdChkInternalLabel);

		empUpload_CheckInterval = new JTextField();
		empUpload_CheckInterval.setSize(30, 20);
		empUpload_CheckInterval.setLocation(labelWidth, curTopLocal);
		add(empUpload_CheckInterval);

		curTopLocal += 25;
		curTop = curTopLocal;
	}
	
	/**
	 * One row at curTop: the "File location" label at x=5, "Local file" at 140 with its button at
	 * 195, "FTP file" at 220 with its button at 268; curTop then advances by 25.
	 */
	protected void createFileSourceOption(){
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
		// Selected by default to match the "LOCAL" default used when no location is stored.
		localFileButton.setSelected(true);
		localFileButton.setSize(20, 20);
		localFileButton.setLocation(curLeft, curTop);
		localFileButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){				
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
		ftpFileButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				showFileUploadPanel("ftp");
			}
		});
		curLeft += 25;
		
		// The group keeps the two buttons mutually exclusive, so clicking one deselects the other.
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
	 * Hides one form and shows the other; any string other than "local" or "ftp" leaves visibility
	 * unchanged.
	 */
	protected void showFileUploadPanel(String location){
		if (location.equals("local")) {
			ftpFilePanel.setVisibility(false);
			localFilePanel.setVisibility(true);
		} else if (location.equals("ftp")) {
			localFilePanel.setVisibility(false);
			ftpFilePanel.setVisibility(true);
		}
	}
}

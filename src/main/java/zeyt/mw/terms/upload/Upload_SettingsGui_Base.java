/*
 * Builds the settings panel for one upload module and moves its values between the Swing controls
 * and the device's parameter store, with every key prefixed by fieldName. init must run first: it
 * lays out the common fields, then the local/FTP radio row, then places both source sub-forms
 * below them at the running curTop. For an existing device it also fills everything from devInfo
 * and shows the sub-form for the stored location. doSave validates the common fields plus the
 * selected source's form, and only when all pass writes them back. The unselected source is
 * cleared and written too, so its stored keys are overwritten with cleared values.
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

// settings UI for a file upload module.
// configuration params:
// ${fieldName}_COMP_SHORT_NAME
// ${fieldName}_UPLOAD_PWD
// ${fieldName}_FILE_TYPE
// ${fieldName}_CHECK_INTERVAL
// ${fieldName}_FILE_LOCATION {LOCAL, FTP}
// ${fieldName}_FTP_SERVER
// ${fieldName}_FTP_PORT
// ${fieldName}_FTP_USER
// ${fieldName}_FTP_PASSWORD
// ${fieldName}_FTP_DIRECTORY
// ${fieldName}_FTP_FILE_NAME
// ${fieldName}_FILE_TEMP
// ${fieldName}_FTP_PASSIVE
public class Upload_SettingsGui_Base extends JPanel implements MWDeviceSettings
{
	private static final long serialVersionUID = 3031581210993185150L;
	/**
	 * True when the device is being added; init then skips loading stored values from devInfo.
	 */
	protected boolean bNew = false;
	protected MWDeviceInfo devInfo = null;
	protected JTextField uiUpload_CompUploadShortName;
	protected JTextField uiUpload_CompUploadPassword;
	protected JComboBox uiUpload_FileType;
	protected JTextField uiUpload_CheckInterval;
	/**
	 * Location as read in init: "LOCAL", or anything else, which is treated as FTP. doSave reads
	 * the radio buttons instead of this field.
	 */
	protected String fileLocation;
	protected JRadioButton localFileButton;
	protected JRadioButton ftpFileButton;
	protected Form_LocalFile localFilePanel;
	protected Form_FtpFile ftpFilePanel;
	
	protected String fieldName = null;	// field name in MWDevice params.
	/**
	 * Each row is {stored code, display name}: the combo shows column 1 in row order and doSave
	 * stores column 0 of the selected row, e.g. picking "Excel CSV" stores "2".
	 */
	public static final String[][] DEFAULT_NO_XML_FILE_TYPES = {{"0", "CSV"}, {"1", "Excel"}, {"2", "Excel CSV"}};
	public static final String[][] DEFAULT_WITH_XML_FILE_TYPES = {{"0", "CSV"}, {"1", "Excel"}, {"2", "Excel CSV"}, {"3", "XML"}};
	protected String[][] fileTypes;
	protected String defaultFileType;  // default type when no file type is stored yet.
	/**
	 * Running y position for the next row. createCommonSettingsPanel sets it to 105 (5 plus four
	 * 25-pixel rows); createFileSourceOption draws at 105 and moves it to 130, where both source
	 * forms are placed.
	 */
	protected int curTop = 5;
	
	public Upload_SettingsGui_Base(String field, String[][] _fileTypes, String _defaultFileType) 
	{
		this.fieldName = field;
		this.fileTypes = _fileTypes;
		this.defaultFileType = _defaultFileType;
	}
	
	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) 
	{
		this.devInfo = _devInfo;
		this.bNew = bAddNew;
		
		// Absolute positioning: every child is placed with setSize/setLocation, which a layout
		// manager would override.
		this.setLayout(null);
		
		// add all components to the panel.
		createCommonSettingsPanel();
		
		// Create the file source panels.
		createFileSourceOption();
		// Both forms get the same y, so they overlap and only one is shown at a time through
		// setVisibility. Form_FtpFile creates its controls in getPanel, so getPanel has to run
		// here before the getValues calls below.
		this.localFilePanel = new Form_LocalFile(this.fieldName, this.curTop, this.devInfo);
		this.add(localFilePanel.getPanel());
		this.ftpFilePanel = new Form_FtpFile(this.fieldName, this.curTop, this.devInfo);
		this.add(ftpFilePanel.getPanel());
			
		if (!bNew)
		{
			String fileType;
			int selectedIndex;
			// initialize the fields using device's params
			this.uiUpload_CompUploadShortName.setText(devInfo.getValue(this.fieldName + "_COMP_SHORT_NAME", ""));
			this.uiUpload_CompUploadPassword.setText(devInfo.getValue(this.fieldName + "_UPLOAD_PWD", ""));
			// Falls back to defaultFileType when the key is absent; a code not found in fileTypes
			// selects index 0 through getIndexOfFileType.
			fileType = devInfo.getValue(this.fieldName + "_FILE_TYPE", this.defaultFileType);
			
			selectedIndex = getIndexOfFileType(fileType);
			this.uiUpload_FileType.setSelectedIndex(selectedIndex);
						
			this.uiUpload_CheckInterval.setText(devInfo.getValue(this.fieldName + "_CHECK_INTERVAL", ""));		
						
			// A missing key gives "LOCAL"; any other stored value takes the FTP branch.
			this.fileLocation = devInfo.getValue(this.fieldName + "_FILE_LOCATION", "LOCAL");
			if (this.fileLocation.equals("LOCAL"))
					{ 
					localFilePanel.getValues();
					ftpFilePanel.setVisibility(false);
					localFilePanel.setVisibility(true);
					}
			else	// FTP
					{
					ftpFilePanel.getValues();
					localFilePanel.setVisibility(false);
					ftpFilePanel.setVisibility(true);
					// createFileSourceOption selects the local button by default, so the FTP case
					// must flip the radios to match the stored location.
					localFileButton.setSelected(false);
					ftpFileButton.setSelected(true);
					}	
		}
		
		// With no layout manager the panel doesn't derive a preferred size from its children, so a
		// fixed size is given for the enclosing container.
		this.setPreferredSize(new Dimension(320, 490));
	}
	
	@Override
	public boolean doSave() 
	{
		// Every check below runs even after one fails, so all bad fields turn yellow at once and
		// corrected ones are reset to white.
		boolean bOK = true;
		
		// validation that all required fields are not empty and in the
		// correct format.
		int checkIntValue = MWUtils.parseInt(this.uiUpload_CheckInterval.getText(), -1);
		if (checkIntValue <= 0)
		{
			bOK = false;
			this.uiUpload_CheckInterval.setBackground(Color.YELLOW);
			this.uiUpload_CheckInterval.setText("5");
		}
		else
			this.uiUpload_CheckInterval.setBackground(Color.WHITE);
		if (MWUtils.isBlank(this.uiUpload_CompUploadShortName.getText()))
		{
			bOK = false;
			this.uiUpload_CompUploadShortName.setBackground(Color.YELLOW);
		}
		else
			this.uiUpload_CompUploadShortName.setBackground(Color.WHITE);
		if (MWUtils.isBlank(this.uiUpload_CompUploadPassword.getText()))
		{
			bOK = false;
			this.uiUpload_CompUploadPassword.setBackground(Color.YELLOW);
		}
		else
			this.uiUpload_CompUploadPassword.setBackground(Color.WHITE);
		
		// Only the selected source's form is validated; the other one is cleared on save, so its
		// contents don't matter.
		if (this.localFileButton.isSelected())
		{
			if (!this.localFilePanel.checkValues())
				bOK = false;
		}
		else 
		{
			if (!this.ftpFilePanel.checkValues())
				bOK = false;
		}
		
		// -1 appears only when nothing is selected, e.g. when fileTypes is empty and the combo has
		// no items.
		if (this.uiUpload_FileType.getSelectedIndex() < 0)
		{
			bOK = false;
			this.uiUpload_FileType.setBackground(Color.YELLOW);
		}
		else
			this.uiUpload_FileType.setBackground(Color.WHITE);
		
		if (bOK)
		{
			devInfo.setValue(this.fieldName + "_COMP_SHORT_NAME", this.uiUpload_CompUploadShortName.getText());
			devInfo.setValue(this.fieldName + "_UPLOAD_PWD", this.uiUpload_CompUploadPassword.getText());
			int selectedIndex = this.uiUpload_FileType.getSelectedIndex();
			// The combo index equals the fileTypes row, so this maps back to the stored code, e.g.
			// index 3 in DEFAULT_WITH_XML_FILE_TYPES stores "3".
			String fileType = this.fileTypes[selectedIndex][0];
			devInfo.setValue(this.fieldName + "_FILE_TYPE", fileType);
			devInfo.setValue(this.fieldName + "_CHECK_INTERVAL", this.uiUpload_CheckInterval.getText());

			// File location type
			if (this.localFileButton.isSelected())
			{
			   devInfo.setValue(this.fieldName + "_FILE_LOCATION", "LOCAL");
			   localFilePanel.writeValues();
			   // The FTP form is cleared before writing, so its stored keys become empty strings
			   // and passive "1" instead of keeping the old server details.
			   ftpFilePanel.clear();
			   ftpFilePanel.writeValues();
			}
			else
			{
			   devInfo.setValue(this.fieldName + "_FILE_LOCATION", "FTP");
			   ftpFilePanel.writeValues();
			   // Same for the local form when FTP is the chosen source.
			   localFilePanel.clear();
			   localFilePanel.writeValues();
			}
		}
		else
			Toolkit.getDefaultToolkit().beep();
		
		return bOK;
	}
	
	protected void createCommonSettingsPanel()
	{
		// common config panel.
		// Company name and password
		int labelWidth = 140;
		
		int curTopLocal = 5;
		JLabel uiUpdCompShortNameLabel = new JLabel("Company Short Name: ");
		uiUpdCompShortNameLabel.setSize(labelWidth, 20);
		uiUpdCompShortNameLabel.setLocation(5, curTopLocal);
		this.add(uiUpdCompShortNameLabel);
		
		this.uiUpload_CompUploadShortName = new JTextField();
		this.uiUpload_CompUploadShortName.setSize(100, 20);
		this.uiUpload_CompUploadShortName.setLocation(labelWidth, curTopLocal);
		this.add(this.uiUpload_CompUploadShortName);
		curTopLocal += 25;
		
		JLabel uiUpdCompPasswordLabel = new JLabel("Upload Password: ");
		uiUpdCompPasswordLabel.setSize(labelWidth, 20);
		uiUpdCompPasswordLabel.setLocation(5, curTopLocal);
		this.add(uiUpdCompPasswordLabel);
		
		this.uiUpload_CompUploadPassword = new JTextField();
		this.uiUpload_CompUploadPassword.setSize(100, 20);
		this.uiUpload_CompUploadPassword.setLocation(labelWidth, curTopLocal);
		this.add(this.uiUpload_CompUploadPassword);
		curTopLocal += 25;
		
		// Type
		JLabel uiUpdFileTypeLabel = new JLabel("File Type: ");
		uiUpdFileTypeLabel.setSize(labelWidth, 20);
		uiUpdFileTypeLabel.setLocation(5, curTopLocal);
		this.add(uiUpdFileTypeLabel);
		int uploadBoxWidth = 100;
		
		
		this.uiUpload_FileType = new JComboBox();
		// Items follow fileTypes order, so an item's index equals its row. The width grows from
		// 100 to 250 if any display name exceeds 12 characters; none of the defaults do ("Excel
		// CSV" is 9).
		for (int i = 0; i < this.fileTypes.length; i ++)
		   {
		   	String fileTypeName = this.fileTypes[i][1];
		   	this.uiUpload_FileType.addItem(fileTypeName);
				if (fileTypeName.length() > 12)
					   uploadBoxWidth = 250;
		    }
		
		
		this.uiUpload_FileType.setSize(uploadBoxWidth, 20);
		this.uiUpload_FileType.setLocation(labelWidth, curTopLocal);
		this.add(this.uiUpload_FileType);
	
		curTopLocal += 25;
		
		JLabel uiUpdChkInternalLabel = new JLabel("Check Interval (Min): ");
		uiUpdChkInternalLabel.setSize(labelWidth, 20);
		uiUpdChkInternalLabel.setLocation(5, curTopLocal);
		this.add(uiUpdChkInternalLabel);
		
		this.uiUpload_CheckInterval = new JTextField();
		this.uiUpload_CheckInterval.setSize(40, 20);
		this.uiUpload_CheckInterval.setLocation(labelWidth, curTopLocal);
		this.add(this.uiUpload_CheckInterval);
		
		curTopLocal += 25;
		// Publishes the next free y, 105, for createFileSourceOption and the source forms.
		this.curTop = curTopLocal;
	}
	
	protected void createFileSourceOption()
	{
		int labelWidth = 60;
		int curLeft = 5;
				
		// Option to pick one file source.
	    JLabel	fileLocationLabel = new JLabel("File location: ");
		fileLocationLabel.setSize(140, 20);
		fileLocationLabel.setLocation(curLeft, this.curTop);
		// x advances by hand: this label at 5, the "Local file" label at 140, its radio at 195,
		// the "FTP file" label at 220, and its radio at 268.
		this.add(fileLocationLabel); curLeft = curLeft + 135;
		
		JLabel localFileLabel = new JLabel("Local file: ");
		localFileLabel.setSize(labelWidth, 20);
		localFileLabel.setLocation(curLeft, this.curTop); curLeft = curLeft + 55;
	      
		this.localFileButton = new JRadioButton("localFile");
		// Local is the default source; init flips this for a stored FTP location.
		localFileButton.setSelected(true);
		this.localFileButton.setSize(20, 20);
		this.localFileButton.setLocation(curLeft, curTop); curLeft = curLeft + 25;
		localFileButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						showFileUploadPanel("local");
					}
				});
		
		JLabel ftpFileLabel = new JLabel("FTP file: ");
		ftpFileLabel.setSize(labelWidth, 20);
		ftpFileLabel.setLocation(curLeft, this.curTop); curLeft = curLeft + 48;
		
		this.ftpFileButton = new JRadioButton("ftpFile");
		this.ftpFileButton.setSize(20, 20);
		this.ftpFileButton.setLocation(curLeft, this.curTop); curLeft = curLeft + 25;
		ftpFileButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
					showFileUploadPanel("ftp");
					}
				});
		
		// The group makes the two radios mutually exclusive, which doSave relies on when it treats
		// "not local" as FTP.
		ButtonGroup	fileLocationGroup = new ButtonGroup();
		fileLocationGroup.add(this.localFileButton);
		fileLocationGroup.add(this.ftpFileButton);
	
		
		this.add(localFileLabel);
		this.add(this.localFileButton);
		this.add(ftpFileLabel);
		this.add(this.ftpFileButton);
			
		// Moves curTop to 130, the y that both source forms receive in init.
		this.curTop += 25;
		
	}
	
	/**
	 * Show the panel for the chosen file location ("local" or "ftp").
	 */
	protected void showFileUploadPanel(String location) 
	{
	    // Any string other than "local" or "ftp" is ignored and leaves the visibility unchanged.
	    if (location.equals("local"))
	    	{
	    	ftpFilePanel.setVisibility(false);
	    	localFilePanel.setVisibility(true);
	    	}
	    else if (location.equals("ftp"))
	    	{
	    	localFilePanel.setVisibility(false);
	    	ftpFilePanel.setVisibility(true);
	        }
	  } 
	
	protected int getIndexOfFileType(String fileType)
	{
		 // Linear search on the column-0 codes. An unmatched code yields 0, the first row, e.g.
		 // "3" against DEFAULT_NO_XML_FILE_TYPES selects "CSV".
		 int selectedIndex = 0;
		 for (int i = 0; i< this.fileTypes.length; i ++)
		    {
		    	String otherFileType = this.fileTypes[i][0];
		    	if (fileType.equals(otherFileType))
		    	    {
		    		selectedIndex = i;
		    		break;
		    	    }
		    }
		 return selectedIndex;
	}
}

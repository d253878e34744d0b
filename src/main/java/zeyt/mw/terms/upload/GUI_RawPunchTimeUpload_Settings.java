/*
 * Builds a settings panel for a raw punch time upload device and moves its values into and out of
 * an MWDeviceInfo under keys prefixed RAW_PUNCH_TIME_UPLOAD. init lays out the common fields, then
 * the local/FTP radio buttons, then both source forms, all placed by absolute coordinates that
 * pass the running curTop value between steps. For an existing device it fills the fields from
 * devInfo and shows the form matching the stored file location. doSave validates every field and
 * writes to devInfo only when all of them pass; otherwise it beeps.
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

public class GUI_RawPunchTimeUpload_Settings extends JPanel implements MWDeviceSettings {
 	private static final long serialVersionUID = 1112869267140736605L;
	
	/**
	 * When true, init skips loading stored values, so the fields keep their empty defaults and the
	 * local source stays selected.
	 */
	protected boolean			bNew = false;
	protected MWDeviceInfo		devInfo;
	
	// general settings...
	protected JTextField		rawPunchTime_CompUploadShortName;
	protected JTextField		rawPunchTime_CompUploadPassword;
	/**
	 * The selected index, not the item text, is what gets stored, so the order of the items added
	 * in createCommonSettingsPanel defines the stored codes.
	 */
	protected JComboBox			rawPunchTime_FileType;
	protected JTextField		rawPunchTime_CheckInterval;

	//	file source components...
	protected String					fileLocation;
	protected JRadioButton				localFileButton;
	protected JRadioButton 				ftpFileButton;
	protected Form_LocalFile			localFilePanel;
	protected Form_FtpFile				ftpFilePanel;	 
	/**
	 * Running y coordinate of the next row: it starts at 5, becomes 105 after the common fields
	 * (four rows of 25) and 130 after the radio row, which is where both source forms are placed.
	 */
	protected int						curTop = 5;
	
	/**
	 * Call order matters: the common fields must be laid out first so curTop is right for the
	 * radio row, and the radio row must come before the forms so they start below it at 130.
	 */
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		devInfo = _devInfo;
		bNew = bAddNew;
		// With no layout manager, every child is sized and placed by hand, and the panel's
		// preferred size has to be set explicitly at the end of init.
		setLayout( null );

		// general section
		createCommonSettingsPanel();
		
		// file source selection option (local file or FTP file)
		createFileSourceOption();

		// file settings for local file
		localFilePanel = new Form_LocalFile("RAW_PUNCH_TIME_UPLOAD", curTop, devInfo);
		add(localFilePanel.getPanel());
		
		// file settings for FTP file
		ftpFilePanel = new Form_FtpFile("RAW_PUNCH_TIME_UPLOAD", curTop, devInfo);
		add(ftpFilePanel.getPanel());
		
		// get values if not a new import
		if(! bNew) {
			rawPunchTime_CompUploadShortName.setText( devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_COMP_SHORT_NAME", "") );
			rawPunchTime_CompUploadPassword.setText( devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_UPLOAD_PWD", "") );
			// A missing file type falls back to index 0, the first entry (CSV).
			rawPunchTime_FileType.setSelectedIndex( devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_FILE_TYPE", 0) );
			rawPunchTime_CheckInterval.setText( devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_CHECK_INTERVAL", "") );
			
			// get values for source settings
			fileLocation = devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_FILE_LOCATION", "LOCAL");
			// Any stored value other than exactly "LOCAL" is treated as FTP.
			if( fileLocation.equals("LOCAL") ) {
				localFilePanel.getValues();
				ftpFilePanel.setVisibility(false);
				localFilePanel.setVisibility(true);
			}
			else {
				ftpFilePanel.getValues();
				localFilePanel.setVisibility(false);
				ftpFilePanel.setVisibility(true);
				
				// The local button starts selected, so the selection has to be moved to the FTP
				// button here to match the visible form.
				localFileButton.setSelected(false);
				ftpFileButton.setSelected(true);
			}
		}
		
		// The null layout cannot work out a size, so the containing UI relies on this fixed
		// 320x490 size.
		this.setPreferredSize(new Dimension(320, 490));
	}

	/**
	 * Every check runs even after one fails, so all invalid fields are highlighted in yellow at
	 * once, and valid ones are turned back to white.
	 */
	public boolean doSave() {
		boolean bOK = true;
		int checkIntValue;
		
		// Text that does not parse falls back to -1, so non-numeric, zero and negative intervals
		// all fail the check below.
		checkIntValue = MWUtils.parseInt(rawPunchTime_CheckInterval.getText(), -1);
		if(checkIntValue <= 0) {
			bOK = false;
			rawPunchTime_CheckInterval.setBackground( Color.YELLOW );
			// A rejected interval is replaced with 5 as a suggestion, but this call still returns
			// false; a second save then accepts the 5.
			rawPunchTime_CheckInterval.setText( "5" );
		}
		else {
			rawPunchTime_CheckInterval.setBackground( Color.WHITE );
		}
		
		if( MWUtils.isBlank(rawPunchTime_CompUploadShortName.getText()) ) {
			bOK = false;
			rawPunchTime_CompUploadShortName.setBackground( Color.YELLOW );
		}
		else {
			rawPunchTime_CompUploadShortName.setBackground( Color.WHITE );
		}
		
		if( MWUtils.isBlank(rawPunchTime_CompUploadPassword.getText()) ) {
			bOK = false;
			rawPunchTime_CompUploadPassword.setBackground( Color.YELLOW );
		}
		else {
			rawPunchTime_CompUploadPassword.setBackground( Color.WHITE );
		}
		
		// first check required field
		if( localFileButton.isSelected() ) {
			// Only the form for the selected source is validated, so a half-filled hidden form
			// never blocks saving.
			if(! localFilePanel.checkValues())
				bOK = false;
		}
		else {
			if(! ftpFilePanel.checkValues())
				bOK = false;
		}
		
		// The FILE_LOCATION value written here is the one init reads back, and "LOCAL" must match
		// the string it compares against.
		if( bOK ) {
			devInfo.setValue("RAW_PUNCH_TIME_UPLOAD_COMP_SHORT_NAME", rawPunchTime_CompUploadShortName.getText() );
			devInfo.setValue("RAW_PUNCH_TIME_UPLOAD_UPLOAD_PWD", rawPunchTime_CompUploadPassword.getText() );			
			devInfo.setValue("RAW_PUNCH_TIME_UPLOAD_FILE_TYPE", rawPunchTime_FileType.getSelectedIndex() );
			devInfo.setValue("RAW_PUNCH_TIME_UPLOAD_CHECK_INTERVAL", rawPunchTime_CheckInterval.getText() );
			
			// save values for source settings
			if( localFileButton.isSelected() ) {
				devInfo.setValue("RAW_PUNCH_TIME_UPLOAD_FILE_LOCATION", "LOCAL");
				localFilePanel.writeValues();
				// The unselected form is cleared and then written as well, so its keys in devInfo
				// are overwritten with the cleared values instead of keeping settings from the
				// other source.
				ftpFilePanel.clear();
				ftpFilePanel.writeValues();
			}
			else {
				devInfo.setValue("RAW_PUNCH_TIME_UPLOAD_FILE_LOCATION", "FTP");
				ftpFilePanel.writeValues();
				localFilePanel.clear();
				localFilePanel.writeValues();
			}
		}
		else
			Toolkit.getDefaultToolkit().beep();
		
		return bOK;
	}
	
	protected void createCommonSettingsPanel() {		
		// This width is also the x position of each input, so the inputs start right where the
		// labels end.
		int labelWidth = 140;
		int curTopLocal = 5;

		
		// company upload short name
		JLabel rawPunchTimeUpdCompShortNameLabel = new JLabel( "Company Short Name: " );
		rawPunchTimeUpdCompShortNameLabel.setSize( labelWidth, 20 );
		rawPunchTimeUpdCompShortNameLabel.setLocation( 5, curTopLocal );
		add( rawPunchTimeUpdCompShortNameLabel );

		rawPunchTime_CompUploadShortName = new JTextField();
		rawPunchTime_CompUploadShortName.setSize( 100, 20 );
		rawPunchTime_CompUploadShortName.setLocation( labelWidth, curTopLocal );
		add( rawPunchTime_CompUploadShortName );
		// Each row is 20 pixels high and rows are 25 apart, which gives a 5-pixel gap.
		curTopLocal += 25;
		
		
		// company upload password
		JLabel rawPunchTimeUpdCompPasswordLabel = new JLabel( "Upload Password: " );
		rawPunchTimeUpdCompPasswordLabel.setSize( labelWidth, 20 );
		rawPunchTimeUpdCompPasswordLabel.setLocation( 5, curTopLocal );
		add( rawPunchTimeUpdCompPasswordLabel );

		rawPunchTime_CompUploadPassword = new JTextField();
		rawPunchTime_CompUploadPassword.setSize( 100, 20 );
		rawPunchTime_CompUploadPassword.setLocation( labelWidth, curTopLocal );
		add( rawPunchTime_CompUploadPassword );
		curTopLocal += 25;

		
		// file type
		JLabel rawPunchTimeUpdFileTypeLabel = new JLabel( "File Type: " );
		rawPunchTimeUpdFileTypeLabel.setSize( labelWidth, 20 );
		rawPunchTimeUpdFileTypeLabel.setLocation( 5, curTopLocal );
		add( rawPunchTimeUpdFileTypeLabel );

		rawPunchTime_FileType = new JComboBox();
		rawPunchTime_FileType.addItem( "CSV" );
		rawPunchTime_FileType.addItem( "Excel" );
		rawPunchTime_FileType.addItem( "Excel CSV" );
		rawPunchTime_FileType.addItem( "XML" );
		rawPunchTime_FileType.addItem( "CSV (TeleNav)" );
		rawPunchTime_FileType.setSize( 100, 20 );
		rawPunchTime_FileType.setLocation( labelWidth, curTopLocal );
		add( rawPunchTime_FileType );
		curTopLocal += 25;
		

		// check interval
		JLabel rawPunchTimeUpdChkInternalLabel = new JLabel( "Check Interval (Min): " );
		rawPunchTimeUpdChkInternalLabel.setSize( labelWidth, 20 );
		rawPunchTimeUpdChkInternalLabel.setLocation( 5, curTopLocal );
		add( rawPunchTimeUpdChkInternalLabel );

		rawPunchTime_CheckInterval = new JTextField();
		rawPunchTime_CheckInterval.setSize( 30, 20 );
		rawPunchTime_CheckInterval.setLocation( labelWidth, curTopLocal );
		add( rawPunchTime_CheckInterval );
		curTopLocal += 25;

		
		// Hands the next free y position (105 with four rows) to createFileSourceOption.
		curTop = curTopLocal;
	}
	
	protected void createFileSourceOption() {
		int labelWidth = 60;
		int curLeft = 5;
		
		// file location
		JLabel fileLocationLabel = new JLabel("File location: ");
		fileLocationLabel.setSize(140, 20);
		fileLocationLabel.setLocation(curLeft, curTop);
		add(fileLocationLabel);
		// Walking x from left to right: the local label at 140, its button at 195, the FTP label
		// at 220 and the FTP button at 268.
		curLeft += 135;
		
		// local file
		JLabel localFileLabel = new JLabel("Local file: ");
		localFileLabel.setSize(labelWidth, 20);
		localFileLabel.setLocation(curLeft, curTop);
		add(localFileLabel);
		curLeft += 55;
		
		localFileButton = new JRadioButton("localFile");
		localFileButton.setSelected(true);
		localFileButton.setSize(20, 20);
		localFileButton.setLocation(curLeft, curTop);
		
		// The listener looks up the source forms only when it is clicked, so it works even though
		// the forms are created after this method returns.
		localFileButton.addActionListener (	new	 ActionListener(){
	        public void actionPerformed (ActionEvent evt) {
	        	showFileUploadPanel("local");
	        }
	    });
		
		curLeft += 25;
		
		// FTP file
		JLabel ftpFileLabel = new JLabel("FTP file: ");
		ftpFileLabel.setSize(labelWidth, 20);
		ftpFileLabel.setLocation(curLeft, curTop);
		add(ftpFileLabel);
		curLeft += 48;
		
		ftpFileButton = new JRadioButton("ftpFile");
		ftpFileButton.setSize(20, 20);
		ftpFileButton.setLocation(curLeft, curTop);
		
		ftpFileButton.addActionListener (	new	 ActionListener(){
	        public void actionPerformed (ActionEvent evt) {
	        	showFileUploadPanel("ftp");
	        }
	    });		
		
		curLeft += 25;

		// add the radio button to group
		ButtonGroup fileLocationGroup = new ButtonGroup();
		// The group makes the two buttons mutually exclusive, and doSave relies on this by
		// treating "local not selected" as FTP.
		fileLocationGroup.add(localFileButton);
		fileLocationGroup.add(ftpFileButton);
		
		add(localFileLabel);
		add(localFileButton);		
		add(ftpFileLabel);
		add(ftpFileButton);
		
		// Moves curTop to 130 so the source forms start below the radio row.
		curTop += 25;
	}

	/**
	 * Shows exactly one source form. Any string other than "local" or "ftp" changes nothing.
	 */
	protected void showFileUploadPanel(String location) {
		if( location.equals("local") ) {
			ftpFilePanel.setVisibility(false);
			localFilePanel.setVisibility( true );
		}
		else if( location.equals("ftp") ) {
			localFilePanel.setVisibility(false);
			ftpFilePanel.setVisibility( true );
		}
	}
}

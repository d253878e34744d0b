/*
 * Builds a Swing panel with absolute positioning for editing one device's balance-upload settings,
 * read from and written back to the MWDeviceInfo under ABALANCEUPLOAD_ keys. init must be called
 * before use. It lays out the common fields, then the local/FTP radio row, then both file-source
 * forms at the shared vertical offset curTop. For an existing device it also fills the fields and
 * shows the form that matches the stored location. doSave checks the common fields and the
 * selected form, marks bad ones yellow, and writes to devInfo only when every check passes.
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

public class GUI_ABalanceUpload_Settings extends JPanel implements MWDeviceSettings {

	private static final long serialVersionUID = 4718495257848358096L;

	/**
	 * True when init was called to add a device; then nothing is pre-filled and the local source
	 * stays selected.
	 */
	protected boolean bNew = false ;
	protected MWDeviceInfo devInfo ;
	
	protected JTextField aBalanceUpload_CompUploadShortName ;
	protected JTextField aBalanceUpload_CompUploadPassword ;
	protected JComboBox aBalanceUpload_FileType ;
	protected JTextField aBalanceUpload_CheckInterval ;

	/**
	 * Stored location read in init; on save the radio buttons decide the location, not this field.
	 */
	protected String fileLocation;
	protected JRadioButton localFileButton;
	protected JRadioButton ftpFileButton;
	
	protected  Form_LocalFile localFilePanel;
	protected  Form_FtpFile ftpFilePanel;
	
	/**
	 * Running y offset shared by the layout steps: createCommonSettingsPanel sets it to 105 (5
	 * plus four 25-pixel rows), createFileSourceOption puts its row there and moves it to 130, and
	 * both forms are placed at 130.
	 */
	protected int curTop = 5 ;

	public GUI_ABalanceUpload_Settings() {
	}
	
	public void init( HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew ) {
		devInfo = _devInfo ;
		bNew = bAddNew ;
		
		// With no layout manager every component is placed by setSize/setLocation, so the build
		// order below decides where things land.
		setLayout( null );
		
		createCommonSettingsPanel();
		createFileSourceOption();
		
		// Both forms get the same top and overlap; the location branch below or
		// showFileUploadPanel decides which one is visible.
		localFilePanel = new Form_LocalFile("ABALANCEUPLOAD", curTop, devInfo);
		add(localFilePanel.getPanel());
		
		ftpFilePanel = new Form_FtpFile("ABALANCEUPLOAD", curTop, devInfo);
		add(ftpFilePanel.getPanel());
		
		//pre-fill settings:
		if ( !bNew ) {
			aBalanceUpload_CompUploadShortName.setText( devInfo.getValue( "ABALANCEUPLOAD_COMP_SHORT_NAME", "" ));
			aBalanceUpload_CompUploadPassword.setText( devInfo.getValue( "ABALANCEUPLOAD_UPLOAD_PWD", "" ));
			// The stored file type is the combo index (0 CSV, 1 Excel, 2 Excel CSV, 3 XML); a
			// missing value selects CSV.
			aBalanceUpload_FileType.setSelectedIndex( devInfo.getValue( "ABALANCEUPLOAD_FILE_TYPE", 0 ) );
			aBalanceUpload_CheckInterval.setText( devInfo.getValue( "ABALANCEUPLOAD_CHECK_INTERVAL", "" ));
			
			//set file location (local/ftp)
			fileLocation = devInfo.getValue("ABALANCEUPLOAD_FILE_LOCATION", "LOCAL");
			// Any stored value other than "LOCAL" is treated as FTP; the local branch keeps the
			// radio selection made at build time, where local is already selected.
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
		this.setPreferredSize( new Dimension( 320, 490 ));
	}

	/**
	 * Every check runs even after one fails, so all bad fields are marked in one pass, and good
	 * fields are reset to white to clear older marks; returns true only when the values were
	 * written.
	 */
	public boolean doSave() {
		boolean bOK = true ;
		
		// Text that parses to zero or less, including the -1 fallback, fails; the field is then
		// refilled with 5, but nothing is saved until the user saves again.
		int checkIntValue = MWUtils.parseInt(aBalanceUpload_CheckInterval.getText(), -1 );
		if ( checkIntValue <= 0 ) {
			bOK = false ;
			aBalanceUpload_CheckInterval.setBackground( Color.YELLOW );
			aBalanceUpload_CheckInterval.setText("5");
		} else {
			aBalanceUpload_CheckInterval.setBackground( Color.WHITE );
		}

		if (MWUtils.isBlank( aBalanceUpload_CompUploadShortName.getText() )) {
			bOK = false;
			aBalanceUpload_CompUploadShortName.setBackground( Color.YELLOW );
		} else {
			aBalanceUpload_CompUploadShortName.setBackground( Color.WHITE );
		}

		if (MWUtils.isBlank( aBalanceUpload_CompUploadPassword.getText() )) {
			bOK = false;
			aBalanceUpload_CompUploadPassword.setBackground( Color.YELLOW );
		} else {
			aBalanceUpload_CompUploadPassword.setBackground( Color.WHITE );
		}

		// Only the form for the selected source is checked.
		if (localFileButton.isSelected()){
			if (!localFilePanel.checkValues()){
				bOK = false;
			}
		} else {
			if (!ftpFilePanel.checkValues()){
				bOK = false;
			}
		}
		
		if ( bOK ) {
			devInfo.setValue( "ABALANCEUPLOAD_COMP_SHORT_NAME", aBalanceUpload_CompUploadShortName.getText() );
			devInfo.setValue( "ABALANCEUPLOAD_UPLOAD_PWD", aBalanceUpload_CompUploadPassword.getText() );
			devInfo.setValue( "ABALANCEUPLOAD_FILE_TYPE", aBalanceUpload_FileType.getSelectedIndex());
			devInfo.setValue( "ABALANCEUPLOAD_CHECK_INTERVAL", aBalanceUpload_CheckInterval.getText());

			// The chosen source's form is written, and the other form is cleared and then written
			// as well, so its stored values become whatever the cleared form holds.
			if (localFileButton.isSelected()){
				devInfo.setValue("ABALANCEUPLOAD_FILE_LOCATION", "LOCAL");
				localFilePanel.writeValues();
				ftpFilePanel.clear();
				ftpFilePanel.writeValues();
			} else {
				devInfo.setValue("ABALANCEUPLOAD_FILE_LOCATION", "FTP");
				ftpFilePanel.writeValues();
				localFilePanel.clear();
				localFilePanel.writeValues();
			}
		} else {

			//trigger visual feedback:
			Toolkit.getDefaultToolkit().beep();
		}
		
		return bOK ;
	}
	
	/**
	 * Four label/input rows with labels at x 5 and inputs at x 140, each row 25 pixels below the
	 * last; the final offset goes into curTop for the next section.
	 */
	protected void createCommonSettingsPanel() {
		int labelWidth = 140 ;
		int curTopLocal = 5 ;

		///////////////////////////////////////////////////////////
		JLabel aBalUpdCompShortNameLabel = new JLabel( "Company Short Name: " );
		aBalUpdCompShortNameLabel.setSize( labelWidth, 20 );
		aBalUpdCompShortNameLabel.setLocation( 5, curTopLocal );
		add( aBalUpdCompShortNameLabel );

		aBalanceUpload_CompUploadShortName = new JTextField();
		aBalanceUpload_CompUploadShortName.setSize( 100, 20 );
		aBalanceUpload_CompUploadShortName.setLocation( labelWidth, curTopLocal );
		add( aBalanceUpload_CompUploadShortName );

		curTopLocal += 25 ;	//for next line
	
		///////////////////////////////////////////////////////////
		JLabel aBalUpdCompPasswordLabel = new JLabel( "Upload Password: " );
		aBalUpdCompPasswordLabel.setSize( labelWidth, 20 );
		aBalUpdCompPasswordLabel.setLocation( 5, curTopLocal );
		add( aBalUpdCompPasswordLabel );

		aBalanceUpload_CompUploadPassword = new JTextField();
		aBalanceUpload_CompUploadPassword.setSize( 100, 20 );
		aBalanceUpload_CompUploadPassword.setLocation( labelWidth, curTopLocal );
		add( aBalanceUpload_CompUploadPassword );

		curTopLocal += 25 ;	//for next line
	
		///////////////////////////////////////////////////////////
		JLabel aBalUpdFileTypeLabel = new JLabel( "File Type: " );
		aBalUpdFileTypeLabel.setSize( labelWidth, 20 );
		aBalUpdFileTypeLabel.setLocation( 5, curTopLocal );
		add( aBalUpdFileTypeLabel );

		// The order of addItem defines the index saved as ABALANCEUPLOAD_FILE_TYPE, so reordering
		// changes what stored values mean.
		aBalanceUpload_FileType = new JComboBox<>();
		aBalanceUpload_FileType.addItem( "CSV" );
		aBalanceUpload_FileType.addItem( "Excel" );
		aBalanceUpload_FileType.addItem( "Excel CSV" );
		aBalanceUpload_FileType.addItem( "XML" );
		aBalanceUpload_FileType.setSize( 100, 20 );
		aBalanceUpload_FileType.setLocation( labelWidth, curTopLocal );
		add( aBalanceUpload_FileType );

		curTopLocal += 25 ;	//for next line
	
		///////////////////////////////////////////////////////////
		JLabel aBalUpdChkInternalLabel = new JLabel( "Check Interval (Min): " );
		aBalUpdChkInternalLabel.setSize( labelWidth, 20 );
		aBalUpdChkInternalLabel.setLocation( 5, curTopLocal );
		add( aBalUpdChkInternalLabel );

		aBalanceUpload_CheckInterval = new JTextField();
		aBalanceUpload_CheckInterval.setSize( 30, 20 );
		aBalanceUpload_CheckInterval.setLocation( labelWidth, curTopLocal );
		add( aBalanceUpload_CheckInterval );

		curTopLocal += 25 ;	//for next line
	
		curTop = curTopLocal;
	}
	
	
	/**
	 * Lays out one row at curTop, with x stepping through 5, 140, 195, 220 and 268 for the
	 * caption, local label, local button, FTP label and FTP button.
	 */
	protected void createFileSourceOption(){
		int labelWidth = 60;
		int curLeft = 5;
		JLabel fileLocationLabel = new JLabel( "File location: " );
		fileLocationLabel.setSize( 140, 20 );
		fileLocationLabel.setLocation( curLeft, curTop );
		add( fileLocationLabel );
		
		curLeft += 135;
		
		JLabel localFileLabel = new JLabel( "Local file: " );
		localFileLabel.setSize( labelWidth, 20 );
		localFileLabel.setLocation( curLeft, curTop );
		add( localFileLabel );
		
		curLeft += 55;
		
		localFileButton = new JRadioButton("localFile");
		// Local is the starting choice; init switches to FTP when the stored location is not
		// LOCAL.
		localFileButton.setSelected(true);
		localFileButton.setSize(20,20);
		localFileButton.setLocation( curLeft, curTop );
		localFileButton.addActionListener( new ActionListener() {
		@Override
		public void actionPerformed( ActionEvent evt ) {
			showFileUploadPanel("local");
		}
		});
		
		curLeft += 25;
		
		JLabel ftpFileLabel = new JLabel( "FTP file: " );
		ftpFileLabel.setSize( labelWidth, 20 );
		ftpFileLabel.setLocation( curLeft, curTop );
		add( ftpFileLabel );
		
		curLeft += 48;
		
		ftpFileButton = new JRadioButton("ftpFile");
		ftpFileButton.setSize(20,20);
		ftpFileButton.setLocation( curLeft, curTop );
		ftpFileButton.addActionListener( new ActionListener() {
		@Override
		public void actionPerformed( ActionEvent evt ) {
			showFileUploadPanel("ftp");
		}
		});
		
		curLeft += 25;
		
		// Grouping makes the choices exclusive, so selecting one deselects the other.
		ButtonGroup fileLocationGroup = new ButtonGroup();
		fileLocationGroup.add(localFileButton);
		fileLocationGroup.add(ftpFileButton);
		
		add(localFileLabel);
		add(localFileButton);
		add(ftpFileLabel);
		add(ftpFileButton);
		
		// Moves curTop past this row so the forms start below it.
		curTop += 25;
	}
	
	/**
	 * Any string other than "local" or "ftp" leaves visibility unchanged.
	 */
	protected void showFileUploadPanel( String location ) {
		if (location.equals("local")){
			ftpFilePanel.setVisibility(false);
			localFilePanel.setVisibility(true);
		} else if (location.equals("ftp")){
			localFilePanel.setVisibility(false);
			ftpFilePanel.setVisibility(true);
		}

	}
	
}

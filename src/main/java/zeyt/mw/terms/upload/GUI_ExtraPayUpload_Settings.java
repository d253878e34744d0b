/*
 * Builds, loads and validates an absolutely positioned settings panel for extra pay uploads,
 * storing its values in an MWDeviceInfo under keys prefixed "EXTRA_PAY_UPLOAD". init must be
 * called first: it stacks the common fields, the local/FTP radio row and both file-source forms
 * using the shared curTop offset. For an existing device it then fills the screen from stored
 * values. doSave validates all fields, highlights failures in yellow, and writes back only when
 * everything passes. The radio listeners route through showFileUploadPanel to switch between the
 * two forms.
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

public class GUI_ExtraPayUpload_Settings extends JPanel implements MWDeviceSettings {
  private static final long serialVersionUID = -6961081756928428283L;
  /**
   * Set from init; when true, stored values are not loaded and the fields keep their empty
   * defaults.
   */
  protected boolean bNew = false;
  protected MWDeviceInfo devInfo = null;
  
  protected JTextField uiCompUploadShortName;
  protected JTextField uiCompUploadPassword;
  protected JComboBox uiFileType;
  protected JTextField uiCheckInterval;

  protected String fileLocation;
  protected JRadioButton localFileButton;
  protected JRadioButton ftpFileButton;
  protected Form_LocalFile localFilePanel;
  protected Form_FtpFile ftpFilePanel;

  /**
   * Layout cursor: 105 after the common rows, 130 after the radio row. Both forms are constructed
   * at 130.
   */
  protected int curTop = 5;
  
 
  public GUI_ExtraPayUpload_Settings() {
  }

  /**
   * Each builder depends on the curTop left by the previous one, so the forms must be created
   * after both builders have run.
   */
  public void init( final HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew ) {
    devInfo = _devInfo;
    bNew = bAddNew;
    
    setLayout( null );
    createCommonSettingsPanel();
    createFileSourceOption();
    
    localFilePanel = new Form_LocalFile( "EXTRA_PAY_UPLOAD", curTop, devInfo );
    add( localFilePanel.getPanel() );
    
    ftpFilePanel = new Form_FtpFile( "EXTRA_PAY_UPLOAD", curTop, devInfo );
    add( ftpFilePanel.getPanel() );

    if( !bNew ) {  // load existing values
      uiCompUploadShortName.setText( devInfo.getValue( "EXTRA_PAY_UPLOAD_COMP_SHORT_NAME", "" ) );
      uiCompUploadPassword.setText( devInfo.getValue( "EXTRA_PAY_UPLOAD_UPLOAD_PWD", "" ) );
      // The combo index is persisted as-is, so reordering the items in createCommonSettingsPanel
      // changes what saved values mean. An out-of-range index makes setSelectedIndex throw
      // IllegalArgumentException.
      uiFileType.setSelectedIndex( devInfo.getValue( "EXTRA_PAY_UPLOAD_FILE_TYPE", 0 ) );
      uiCheckInterval.setText( devInfo.getValue( "EXTRA_PAY_UPLOAD_CHECK_INTERVAL", "" ) );
      
      // Anything other than exactly "LOCAL", including "FTP", takes the FTP branch.
      fileLocation = devInfo.getValue( "EXTRA_PAY_UPLOAD_FILE_LOCATION", "LOCAL" );
      if( fileLocation.equals( "LOCAL") ) {
        localFilePanel.getValues();
        ftpFilePanel.setVisibility( false );
        localFilePanel.setVisibility( true );
      } else {
        ftpFilePanel.getValues();
        localFilePanel.setVisibility( false );
        ftpFilePanel.setVisibility( true );
        // Programmatic setSelected fires no action event, which is why the forms' visibility is
        // set explicitly here.
        localFileButton.setSelected(false);
        ftpFileButton.setSelected(true);
      }
    }
    
    // A null layout cannot report a useful preferred size, so one is fixed here.
    setPreferredSize( new Dimension( 320, 490 ));
  }

  public boolean doSave() {
    boolean bOK = true;  //optimistic
    
    // For example, "", "x" or "-3" gives a value of -1 or lower, fails, and is replaced by "5".
    // Because this call returns false, the replacement is saved only on the next attempt.
    int checkIntValue = MWUtils.parseInt( uiCheckInterval.getText(), -1 );
    if( checkIntValue <= 0 ) {
      bOK = false;
      uiCheckInterval.setBackground( Color.YELLOW );
      uiCheckInterval.setText( "5" );  // force 5 minutes default if error
    } else {
      uiCheckInterval.setBackground( Color.WHITE );
    }

    if( MWUtils.isBlank( uiCompUploadShortName.getText() ) ) {
      bOK = false;
      uiCompUploadShortName.setBackground( Color.YELLOW );
    } else {
      uiCompUploadShortName.setBackground( Color.WHITE );
    }
    
    if( MWUtils.isBlank( uiCompUploadPassword.getText() ) ) {
      bOK = false;
      uiCompUploadPassword.setBackground( Color.YELLOW );
    } else {
      uiCompUploadPassword.setBackground( Color.WHITE );
    }

    // Only the form for the chosen source is checked.
    if( localFileButton.isSelected() ) {
      if( !localFilePanel.checkValues() ) {
        bOK = false;
      } 
    } else {
      if( !ftpFilePanel.checkValues() ) {
        bOK = false;
      }
    }
    
    // The device info is written only when all checks passed.
    if( bOK ) {
      // save the screen values into the data object
      devInfo.setValue( "EXTRA_PAY_UPLOAD_COMP_SHORT_NAME", uiCompUploadShortName.getText() );
      devInfo.setValue( "EXTRA_PAY_UPLOAD_UPLOAD_PWD", uiCompUploadPassword.getText() );
      devInfo.setValue( "EXTRA_PAY_UPLOAD_FILE_TYPE", uiFileType.getSelectedIndex() );
      devInfo.setValue( "EXTRA_PAY_UPLOAD_CHECK_INTERVAL", uiCheckInterval.getText() );
      
      if( localFileButton.isSelected() ) {
        devInfo.setValue( "EXTRA_PAY_UPLOAD_FILE_LOCATION", "LOCAL" );
        localFilePanel.writeValues();
        // The unselected form is cleared and then written, so its keys are overwritten with its
        // cleared state.
        ftpFilePanel.clear();
        ftpFilePanel.writeValues();
      } else {
        devInfo.setValue( "EXTRA_PAY_UPLOAD_FILE_LOCATION", "FTP" );
        ftpFilePanel.writeValues();
        localFilePanel.clear();
        localFilePanel.writeValues();
      }

    } else {
      // The caller learns of the failure from the false return; the user hears only the beep and
      // sees the yellow fields.
      Toolkit.getDefaultToolkit().beep();
    }
    
    return bOK;
  }

  //---- Internal Methods

  protected void createCommonSettingsPanel() {
    int labelWidth = 140;
    int curTopLocal = 5;
 
    JLabel uiUpdCompShortNameLabel = new JLabel("Company Short Name: ");
    uiUpdCompShortNameLabel.setSize( labelWidth, 20 );
    uiUpdCompShortNameLabel.setLocation( 5, curTopLocal );
    add(uiUpdCompShortNameLabel);

    uiCompUploadShortName = new JTextField();
    uiCompUploadShortName.setSize( 100, 20);
    uiCompUploadShortName.setLocation( labelWidth, curTopLocal);
    add(uiCompUploadShortName);
    
    curTopLocal += 25;
    JLabel uiUpdCompPasswordLabel = new JLabel("Upload Password: ");
    uiUpdCompPasswordLabel.setSize( labelWidth, 20 );
    uiUpdCompPasswordLabel.setLocation( 5, curTopLocal );
    add(uiUpdCompPasswordLabel);

    uiCompUploadPassword = new JTextField();
    uiCompUploadPassword.setSize( 100, 20);
    uiCompUploadPassword.setLocation( labelWidth, curTopLocal);
    add(uiCompUploadPassword);
 
    curTopLocal += 25;
    JLabel uiUpdFileTypeLabel = new JLabel("File Type: ");
    uiUpdFileTypeLabel.setSize( labelWidth, 20 );
    uiUpdFileTypeLabel.setLocation( 5, curTopLocal );
    add(uiUpdFileTypeLabel);
    
    uiFileType = new JComboBox();
    uiFileType.addItem("CSV");
    uiFileType.addItem("Excel");
    uiFileType.addItem("Excel CSV");
    uiFileType.addItem("XML");
    uiFileType.setSize(100, 20);
    uiFileType.setLocation( labelWidth, curTopLocal);
    add(uiFileType);
 
    curTopLocal += 25;
    JLabel uiUpdChkInternalLabel = new JLabel("Check Interval (Min): ");
    uiUpdChkInternalLabel.setSize( labelWidth, 20 );
    uiUpdChkInternalLabel.setLocation( 5, curTopLocal );
    add(uiUpdChkInternalLabel);
    
    uiCheckInterval = new JTextField();
    uiCheckInterval.setSize( 30, 20 );
    uiCheckInterval.setLocation( labelWidth, curTopLocal );
    add(uiCheckInterval);

    curTopLocal += 25;
    
    curTop = curTopLocal;
  }
  
  /**
   * Lays out a single row at curTop, stepping right from x 5 to 140, 195, 220 and 268, then
   * advances curTop by 25 for the forms.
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
    localFileLabel.setSize( labelWidth, 20);
    localFileLabel.setLocation(curLeft, curTop);
    add(localFileLabel);
    
    curLeft += 55;
    localFileButton = new JRadioButton("localFile");
    // Selected by default so a new device starts on the local source, matching init's "LOCAL"
    // default.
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
    ftpFileLabel.setSize( labelWidth, 20 );
    ftpFileLabel.setLocation( curLeft, curTop);
    add(ftpFileLabel);
    
    curLeft += 48;
    ftpFileButton = new JRadioButton("ftpFile");
    ftpFileButton.setSize( 20, 20);
    ftpFileButton.setLocation( curLeft, curTop);

    ftpFileButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        showFileUploadPanel("ftp");
      }
    });
    
    curLeft += 25;
    // Grouping ensures that selecting one button deselects the other.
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
   * Any value other than "local" or "ftp" leaves visibility unchanged.
   */
  protected void showFileUploadPanel( String location ) {
    if( location.equals( "local" ) ) {
      ftpFilePanel.setVisibility( false );
      localFilePanel.setVisibility( true );
    } else if( location.equals( "ftp" )) {
      localFilePanel.setVisibility( false );
      ftpFilePanel.setVisibility( true );
    }
  }
  

}

/*
 * Builds the settings panel for the group ACL upload and carries it through the MWDeviceSettings
 * cycle. init lays out fixed rows for company short name, upload password, file type,
 * pre-processor name and check interval, then adds a Form_LocalFile form directly below them. The
 * form's top offset comes from curTop, which createCommonSettingsPanel sets, so the rows must be
 * built before the form. For an existing device, init loads each field from devInfo under the
 * GROUP_ACL_UPLOAD_* keys. doSave runs every check, writes all values back (file location always
 * "LOCAL") only if every check passes, and otherwise beeps and returns false.
 */
package zeyt.mw.terms.upload;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.upload.forms.Form_LocalFile;

public class GUI_GroupACLUpload_Settings extends JPanel implements MWDeviceSettings
{
	private static final long serialVersionUID = -5608854490478643381L;
	
	/**
	 * Set by init; when true, init leaves the fields empty instead of loading stored values.
	 */
	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;
	
	protected JTextField groupACLUpload_CompUploadShortName;
	protected JTextField groupACLUpload_CompUploadPassword;
	protected JComboBox groupACLUpload_FileType;
	
	protected JTextField groupACLUpload_FilePreProcessorName;
	protected JTextField groupACLUpload_CheckInterval;
	
	protected Form_LocalFile localFilePanel;
	
	/**
	 * Shared between createCommonSettingsPanel, which writes it, and init, which reads it. It
	 * keeps its initial 5 only if the rows have not been built yet.
	 */
	protected int curTop = 5;
	
	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) 
	{
		this.devInfo = _devInfo;
		this.bNew = bAddNew;
		
		setLayout(null);
		
		this.createCommonSettingsPanel();
		
		// The form is built after the common rows, so it starts at curTop (130) and does not
		// overlap them.
		this.localFilePanel = new Form_LocalFile( "GROUP_ACL_UPLOAD", this.curTop, devInfo );
		add( this.localFilePanel.getPanel() );
		
		if( !bNew )
		{
			// Like the field loads that follow, this is called only when editing an existing
			// device.
			localFilePanel.getValues();
			groupACLUpload_CompUploadShortName.setText(this.devInfo.getValue("GROUP_ACL_UPLOAD_COMP_SHORT_NAME", ""));
			groupACLUpload_CompUploadPassword.setText(this.devInfo.getValue("GROUP_ACL_UPLOAD_UPLOAD_PWD", ""));
			
			groupACLUpload_FilePreProcessorName.setText(this.devInfo.getValue("GROUP_ACL_UPLOAD_FILE_PREPROCESSER_NAME", ""));
			groupACLUpload_CheckInterval.setText( this.devInfo.getValue( "GROUP_ACL_UPLOAD_CHECK_INTERVAL", "" ) );
			int fileType = this.devInfo.getValue("GROUP_ACL_UPLOAD_FILE_TYPE", 0);
			// A stored type of 3 or 0 (0 is also the default when the key is missing) selects
			// "XML", the combo's only item. Any other number passes null instead, so no item is
			// selected.
			groupACLUpload_FileType.setSelectedItem(fileType == 3 || fileType == 0 ? "XML" : null);
		}
		
		// A null-layout panel does not compute a preferred size from its children, so one is set
		// explicitly.
		setPreferredSize( new Dimension(320,490) );
	}

	@Override
	public boolean doSave() 
	{
		boolean bOK = true;
		
		// Text that does not parse becomes -1, so "abc", "0" and "-2" all fail the check below.
		int checkIntValue = MWUtils.parseInt(this.groupACLUpload_CheckInterval.getText(), -1);
		if( checkIntValue <= 0 )
		{
			bOK = false;
			this.groupACLUpload_CheckInterval.setBackground(Color.YELLOW);
			// The field is reset to 5 and highlighted, but this save still fails. A second save
			// with the suggested 5 passes.
			this.groupACLUpload_CheckInterval.setText("5");
		}
		else
		{
			this.groupACLUpload_CheckInterval.setBackground(Color.WHITE);
		}

		// All four checks always run, so every invalid field is highlighted in one pass, not only
		// the first.
		if( MWUtils.isBlank(this.groupACLUpload_CompUploadShortName.getText()))
		{
			bOK = false;
			this.groupACLUpload_CompUploadShortName.setBackground(Color.YELLOW);
		}
		else
		{
			this.groupACLUpload_CompUploadShortName.setBackground(Color.WHITE);
		}

		if( MWUtils.isBlank(this.groupACLUpload_CompUploadPassword.getText()))
		{
			bOK = false;
			this.groupACLUpload_CompUploadPassword.setBackground(Color.YELLOW);
		}
		else
		{
			this.groupACLUpload_CompUploadPassword.setBackground(Color.WHITE);
		}
		
		// The local-file form does its own checking and highlighting; this only folds its result
		// into bOK.
		if( !this.localFilePanel.checkValues() )
		{
			bOK = false;
		}
		
		if( bOK )
		{
			devInfo.setValue( "GROUP_ACL_UPLOAD_COMP_SHORT_NAME", this.groupACLUpload_CompUploadShortName.getText() );
			devInfo.setValue( "GROUP_ACL_UPLOAD_UPLOAD_PWD", this.groupACLUpload_CompUploadPassword.getText() );
			// Maps the selection back to the stored number: "XML" gives 3, and no selection gives
			// 0.
			devInfo.setValue( "GROUP_ACL_UPLOAD_FILE_TYPE", "XML".equals(this.groupACLUpload_FileType.getSelectedItem())?3:0 );
			
			// The pre-processor name is saved without checks, so an empty value is stored as is.
			devInfo.setValue( "GROUP_ACL_UPLOAD_FILE_PREPROCESSER_NAME", this.groupACLUpload_FilePreProcessorName.getText() );
			devInfo.setValue( "GROUP_ACL_UPLOAD_CHECK_INTERVAL", this.groupACLUpload_CheckInterval.getText() );
			devInfo.setValue( "GROUP_ACL_UPLOAD_FILE_LOCATION", "LOCAL" );

			// The form's values are written only on a fully valid save, together with the fields
			// above.
			this.localFilePanel.writeValues();
		}
		else
		{
			Toolkit.getDefaultToolkit().beep();
		}
		
		return bOK;
	}
	
	protected void createCommonSettingsPanel()
	{
		// The label column is 155 pixels wide, and each input starts at x = 155. The rows are 25
		// pixels apart: tops 5, 30, 55, 80 and 105.
		int labelWidth = 155;
		int curTopLocal = 5;
		
		JLabel groupACLUpdCompShortNameLabel =  new JLabel( "Company Short Name: ");
		groupACLUpdCompShortNameLabel.setSize( labelWidth, 20 );
		groupACLUpdCompShortNameLabel.setLocation( 5, curTopLocal );
		this.add( groupACLUpdCompShortNameLabel );
		this.groupACLUpload_CompUploadShortName = new JTextField();
		this.groupACLUpload_CompUploadShortName.setSize(100,20);
		this.groupACLUpload_CompUploadShortName.setLocation(labelWidth, curTopLocal );
		this.add( this.groupACLUpload_CompUploadShortName );
		
		curTopLocal+=25;
		
		JLabel groupACLUpdCompPasswordLabel =  new JLabel( "Upload Password: ");
		groupACLUpdCompPasswordLabel.setSize( labelWidth, 20 );
		groupACLUpdCompPasswordLabel.setLocation( 5, curTopLocal );
		this.add( groupACLUpdCompPasswordLabel );
		this.groupACLUpload_CompUploadPassword = new JTextField();
		this.groupACLUpload_CompUploadPassword.setSize(100,20);
		this.groupACLUpload_CompUploadPassword.setLocation(labelWidth, curTopLocal );
		this.add( this.groupACLUpload_CompUploadPassword );

		curTopLocal+=25;
		
		JLabel groupACLUpdFileTypeLabel =  new JLabel( "File Type: ");
		groupACLUpdFileTypeLabel.setSize( labelWidth, 20 );
		groupACLUpdFileTypeLabel.setLocation( 5, curTopLocal );
		this.add( groupACLUpdFileTypeLabel );
		this.groupACLUpload_FileType = new JComboBox();
		this.groupACLUpload_FileType.addItem("XML");
		this.groupACLUpload_FileType.setSize(100,20);
		this.groupACLUpload_FileType.setLocation(labelWidth, curTopLocal );
		this.add( this.groupACLUpload_FileType );
		
		curTopLocal+=25;

		JLabel groupACLUpdFilePreProcessorNameLabel =  new JLabel( "File Pre-Processor Name: ");
		groupACLUpdFilePreProcessorNameLabel.setSize( labelWidth, 20 );
		groupACLUpdFilePreProcessorNameLabel.setLocation( 5, curTopLocal );
		this.add( groupACLUpdFilePreProcessorNameLabel );
		this.groupACLUpload_FilePreProcessorName = new JTextField();
		this.groupACLUpload_FilePreProcessorName.setSize(100,20);
		this.groupACLUpload_FilePreProcessorName.setLocation(labelWidth, curTopLocal );
		this.add( this.groupACLUpload_FilePreProcessorName );
		
		curTopLocal+=25;

		JLabel groupACLUpdChkInternalLabel =  new JLabel( "Check Interval (Min): ");
		groupACLUpdChkInternalLabel.setSize( labelWidth, 20 );
		groupACLUpdChkInternalLabel.setLocation( 5, curTopLocal );
		this.add( groupACLUpdChkInternalLabel );
		this.groupACLUpload_CheckInterval = new JTextField();
		this.groupACLUpload_CheckInterval.setSize(30,20);
		this.groupACLUpload_CheckInterval.setLocation(labelWidth, curTopLocal );
		this.add( this.groupACLUpload_CheckInterval );

		curTopLocal+=25;
		// Records the top below the last row, 5 + 5 * 25 = 130, for init to pass to Form_LocalFile.
		this.curTop = curTopLocal;
	}

	protected void showFileUploadPanel(String location)
	{
		// Shows the local-file form; the location argument does not change which form is shown.
		this.localFilePanel.setVisibility(true);
	}
	
}

/*
 * Builds the Swing settings panel for a file-delivery device. It has a check-interval field, three
 * radio buttons that pick a local, FTP or SFTP destination, and one form per destination. All
 * three forms sit at the same vertical position, and only one is shown at a time. init must run
 * before doSave because it creates every component; it lays out the interval row and the radio row
 * first, so that curTop tells the forms where to start. For an existing device it then loads the
 * saved values, and for any device it selects the button that matches the stored location. doSave
 * validates the interval and the selected form, and on success writes everything back to devInfo.
 */
package zeyt.mw.terms.delivery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.download.forms.Form_FtpFile;
import zeyt.mw.terms.download.forms.Form_LocalFile;
import zeyt.mw.terms.download.forms.Form_SFtpFile;

public class GUI_FileDelivery_Settings extends JPanel implements
				MWDeviceSettings {

	/**
	 * True when the panel edits a device being added, in which case init leaves the fields empty
	 * instead of loading saved values.
	 */
	private boolean bNew = false;

	private MWDeviceInfo devInfo;
	
	// Setting Main Panel
	private JTextField uiUpload_CheckInterval;
	
	/**
	 * Stored location read in init; only "LOCAL", "FTP" and "SFTP" are handled, and any other
	 * value leaves every button unselected.
	 */
	private String fileLocation;
	private JRadioButton localFileButton;
	private JRadioButton ftpFileButton;
	private JRadioButton sftpFileButton;
	private ButtonGroup saveLocation;
	
	// Local
	private Form_LocalFile localFilePanel;
	
	// FTP
	private Form_FtpFile ftpFilePanel;
	
	// SFTP
	private Form_SFtpFile sftpFilePanel;
	
	/**
	 * Y coordinate where the next row starts: createCommonSettingsPanel sets it to 30 and
	 * createFileSourceOption raises it to 55, where all three forms are placed.
	 */
	private int curTop = 5;
	/**
	 * Starts every key read from or written to devInfo, e.g. "FILE_DELIVERY_CHECK_INTERVAL".
	 */
	private final String prefix;

	public GUI_FileDelivery_Settings() {
		
		prefix = "FILE_DELIVERY";
	}

	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo,
					boolean bAddNew) {
		this.devInfo = _devInfo;
		this.bNew = bAddNew;
		
		// With no layout manager, every component is placed by its own setSize and setLocation
		// calls.
		setLayout(null);
		setPreferredSize(new Dimension(320, 450));
		
		// Both rows must exist before the forms are built, since the forms take curTop as their
		// top edge.
		createCommonSettingsPanel();
		
		createFileSourceOption();
		
		// add local file panel
		localFilePanel = new Form_LocalFile(prefix, curTop, devInfo);
		add(localFilePanel.getPanel());
		
		// add ftp file panel
		ftpFilePanel = new Form_FtpFile(prefix, curTop, devInfo);
		add(ftpFilePanel.getPanel());
		
		// add sftp file panel
		sftpFilePanel = new Form_SFtpFile(prefix, curTop, devInfo);
		add(sftpFilePanel.getPanel());

		// Read the saved values of an existing device
		if (!bNew) {
			// A missing interval gives an empty field, which doSave then rejects.
			uiUpload_CheckInterval.setText(devInfo.getValue(prefix
					+ "_CHECK_INTERVAL", ""));
			
			localFilePanel.getValues();
			ftpFilePanel.getValues();
			sftpFilePanel.getValues();
		}
		
		// Read even for a new device; the "LOCAL" default means a new device starts with the local
		// form shown.
		fileLocation = devInfo.getValue(prefix + "_FILE_LOCATION", "LOCAL");
		if(fileLocation.equals("LOCAL")) {
			
			localFileButton.setSelected(true);
			
			localFilePanel.setVisibility(true);
			ftpFilePanel.setVisibility(false);
			sftpFilePanel.setVisibility(false);
			
		} else if(fileLocation.equals("FTP")) { 
			
			ftpFileButton.setSelected(true);
			
			localFilePanel.setVisibility(false);
			ftpFilePanel.setVisibility(true);
			sftpFilePanel.setVisibility(false);
			
		} else if(fileLocation.equals("SFTP")) { 
			
			sftpFileButton.setSelected(true);
			
			localFilePanel.setVisibility(false);
			ftpFilePanel.setVisibility(false);
			sftpFilePanel.setVisibility(true);
		}
	}

	public boolean doSave() {
		boolean bOK = true;
		
		// -1 is the fallback passed in; like zero or any negative number, it fails the check
		// below.
		int checkIntValue = MWUtils.parseInt(uiUpload_CheckInterval.getText(), -1);
		if(checkIntValue <= 0){
			
			bOK = false;
			uiUpload_CheckInterval.setBackground(Color.YELLOW);
			// The field is highlighted and reset to 5, but this save still fails, so the user sees
			// the suggested value and must save again.
			uiUpload_CheckInterval.setText("5");
		} else {
			uiUpload_CheckInterval.setBackground(Color.WHITE);
		}
		
		// Only the selected destination's form is validated, so the hidden forms may hold
		// incomplete values without blocking the save.
		if(localFileButton.isSelected()){
			
			if (!localFilePanel.checkValues()) bOK = false;
			
		} else if(ftpFileButton.isSelected()){
			
			if (!ftpFilePanel.checkValues()) bOK = false;
			
		} else if(sftpFileButton.isSelected()){
			
			if (!sftpFilePanel.checkValues()) bOK = false;
		}
		
		if (bOK) {
			
			devInfo.setValue(prefix + "_CHECK_INTERVAL",
					uiUpload_CheckInterval.getText());
			
			// All three forms write their values, not just the selected one, so switching
			// destination later keeps each form's settings.
			localFilePanel.writeValues();
			ftpFilePanel.writeValues();
			sftpFilePanel.writeValues();
			
			if(localFileButton.isSelected()){
				
				devInfo.setValue(prefix + "_FILE_LOCATION", "LOCAL");
				
			} else if(ftpFileButton.isSelected()){
				
				devInfo.setValue(prefix + "_FILE_LOCATION", "FTP");
				
			} else if(sftpFileButton.isSelected()){
				
				devInfo.setValue(prefix + "_FILE_LOCATION", "SFTP");
				
			}
			
		} else {			
			// The beep is the only signal of failure here; nothing is written to devInfo.
			Toolkit.getDefaultToolkit().beep();
		}

		return bOK;
	}
	
	/**
	 * Lays out the first row at y = 5, with the label at x = 5 and the field at x = 140, then
	 * moves curTop to 30.
	 */
	private void createCommonSettingsPanel() {
		int labelWidth = 140;
		int curTopLocal = 5;
		
		JLabel uiUpdChkInternalLabel = new JLabel("Check Interval (Min): ");
		uiUpdChkInternalLabel.setSize(labelWidth, 20);
		uiUpdChkInternalLabel.setLocation(5, curTopLocal);
		add(uiUpdChkInternalLabel);

		uiUpload_CheckInterval = new JTextField();
		uiUpload_CheckInterval.setSize(40, 20);
		uiUpload_CheckInterval.setLocation(labelWidth, curTopLocal);
		add(uiUpload_CheckInterval);

		curTopLocal += 25;
		curTop = curTopLocal;
	}

	/**
	 * Places the radio row at curTop; curLeft moves from 5 to 115 for the "Local Directory" label
	 * and to 215 for its button.
	 */
	private void createFileSourceOption(){
		int labelWidth = 100;
		int curLeft = 5;
		
		JLabel fileLocationLabel = new JLabel("Download to: ");
		fileLocationLabel.setSize(140, 20);
		fileLocationLabel.setLocation(curLeft, curTop);
		add(fileLocationLabel);
		
		curLeft += 110;
		
		JLabel localFileLabel = new JLabel("Local Directory");
		localFileLabel.setSize(labelWidth, 20);
		// Right alignment puts each label's text against the button that follows it.
		localFileLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		localFileLabel.setLocation(curLeft, curTop);
		add(localFileLabel);
		
		curLeft += 100;
		localFileButton = new JRadioButton("localFile");
		localFileButton.setSize(20, 20);
		localFileButton.setLocation(curLeft, curTop);
		// Clicking a button only switches which form is visible; the chosen location is stored
		// only by doSave.
		localFileButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent evt) {
				showFileUploadPanel("local");
			}
		});
		
		curLeft += 25;
		JLabel ftpFileLabel = new JLabel("FTP");
		ftpFileLabel.setSize(50, 20);
		ftpFileLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		ftpFileLabel.setLocation(curLeft, curTop);
		add(ftpFileLabel);
		
		curLeft += 50;
		ftpFileButton = new JRadioButton("ftpFile");
		ftpFileButton.setSize(20, 20);
		ftpFileButton.setLocation(curLeft, curTop);
		ftpFileButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent evt) {
				showFileUploadPanel("ftp");
			}
		});
		
		
		JLabel sftpFileLabel = new JLabel("SFTP");
		sftpFileLabel.setSize(70, 20);
		sftpFileLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		sftpFileLabel.setLocation(curLeft, curTop);
		add(sftpFileLabel);
		
		curLeft += 70;
		sftpFileButton = new JRadioButton("sftpFile");
		sftpFileButton.setSize(20, 20);
		sftpFileButton.setLocation(curLeft, curTop);
		sftpFileButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent evt) {
				showFileUploadPanel("sftp");
			}
		});
		
		// Grouping makes the three buttons mutually exclusive, so selecting one clears the others.
		saveLocation = new ButtonGroup();
		saveLocation.add(ftpFileButton);
		saveLocation.add(sftpFileButton);
		saveLocation.add(localFileButton);
		
		curLeft += 25;
		
		//make radio buttons exclusive
		ButtonGroup fileLocationGroup = new ButtonGroup();
		fileLocationGroup.add(localFileButton);
		fileLocationGroup.add(ftpFileButton);
		fileLocationGroup.add(sftpFileButton);
		
		add(localFileLabel);
		add(localFileButton);
		add(ftpFileLabel);
		add(ftpFileButton);
		add(sftpFileLabel);
		add(sftpFileButton);
		
		//add the subsequent items below the location options
		curTop += 25;
	}
	
	/**
	 * Takes lowercase keys, unlike the stored values; an unknown key leaves visibility unchanged.
	 */
	private void showFileUploadPanel(String location){
		
		if(location.equals("local")){
			
			localFilePanel.setVisibility(true);
			ftpFilePanel.setVisibility(false);
			sftpFilePanel.setVisibility(false);
			
		} else if(location.equals("ftp")) {
			
			localFilePanel.setVisibility(false);
			ftpFilePanel.setVisibility(true);
			sftpFilePanel.setVisibility(false);
			
		} else if(location.equals("sftp")) {
			
			localFilePanel.setVisibility(false);
			ftpFilePanel.setVisibility(false);
			sftpFilePanel.setVisibility(true);
			
		}
		
	}

}

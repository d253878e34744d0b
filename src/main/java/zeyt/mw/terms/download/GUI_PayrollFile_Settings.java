/*
 * Edits the payroll-download settings of one device, kept as PAYROLLDOWNLOAD_* values in its
 * MWDeviceInfo. init builds five common text fields, then a local/FTP radio choice, then two
 * file-source forms, all placed by absolute coordinates with curTop as a shared vertical cursor.
 * For an existing device, init fills the fields from the stored values. doSave validates every
 * field and marks invalid ones yellow. Only when all checks pass does it write the values back,
 * recording the active source and clearing the other form's values.
 */
package zeyt.mw.terms.download;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.download.forms.Form_FtpFile;
import zeyt.mw.terms.download.forms.Form_LocalFile;

public class GUI_PayrollFile_Settings extends JPanel implements MWDeviceSettings
{
	/**
	 * True for a device being added. In that case init leaves the fields empty instead of loading
	 * stored values.
	 */
	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;
	
	protected JTextField txtCompDownloadShortName;
	protected JTextField txtCompDownloadPassword;
	protected JTextField txtPayrollExportFormatName;
	protected JTextField txtPayrollDownloadPassword;
	protected JTextField txtCheckInterval;
	/**
	 * Holds the stored source choice read in init. "LOCAL" selects the local form, and any other
	 * value selects the FTP form.
	 */
	protected String fileLocation;
	protected JRadioButton localFileButton;
	protected JRadioButton ftpFileButton;
	
	protected Form_LocalFile localFilePanel;
	protected Form_FtpFile ftpFilePanel;
	/**
	 * Running y position shared by the build methods. createCommonSettingsPanel sets it,
	 * createFileSourceOption places its row there and advances it, and both forms are placed at
	 * the resulting value.
	 */
	protected int curTop = 5;
	
	
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew)
	{
		devInfo = _devInfo;
		bNew = bAddNew;
		
		setLayout(null);
		// Order matters here: these two calls move curTop from 5 to 130 and then to 155, so the
		// forms built next start below the radio row.
		createCommonSettingsPanel();
		
		createFileSourceOption();
		
		localFilePanel = new Form_LocalFile("PAYROLLDOWNLOAD", curTop, devInfo);
	    add(localFilePanel.getPanel());
		
		ftpFilePanel = new Form_FtpFile("PAYROLLDOWNLOAD", curTop, devInfo);
	    add(ftpFilePanel.getPanel());
		
	    // For a new device nothing is loaded, and the local radio stays selected as set in
	    // createFileSourceOption.
	    if(!bNew)
		{
	    	txtCompDownloadShortName.setText(devInfo.getValue("PAYROLLDOWNLOAD_COMP_SHORT_NAME", ""));
	    	txtCompDownloadPassword.setText(devInfo.getValue("PAYROLLDOWNLOAD_DOWNLOAD_PWD", ""));
	    	txtPayrollExportFormatName.setText(devInfo.getValue("PAYROLLDOWNLOAD_FORMAT_NAME", ""));
	    	txtPayrollDownloadPassword.setText(devInfo.getValue("PAYROLLDOWNLOAD_FORMAT_DOWNLOAD_PASSWORD", ""));
	    	txtCheckInterval.setText(devInfo.getValue("PAYROLLDOWNLOAD_CHECK_INTERVAL", ""));
	    	fileLocation = devInfo.getValue("PAYROLLDOWNLOAD_FILE_LOCATION", "LOCAL");
	    	
	    	// Only the chosen form is asked to getValues. The local branch leaves the radios
	    	// untouched because localFileButton starts out selected.
	    	if ( fileLocation.equals("LOCAL"))
			{
				localFilePanel.getValues();
				ftpFilePanel.setVisibility(false);
				localFilePanel.setVisibility(true);
			}
	    	else 
	    	{
	    		ftpFilePanel.getValues();
	    		localFilePanel.setVisibility(false);
	    		ftpFilePanel.setVisibility(true);
	    		localFileButton.setSelected(false);
	    		ftpFileButton.setSelected(true);
	    	}
	    }
		
	}
	
	public boolean doSave()
	{
		boolean bOK = true;
		
		// A value below 10, such as 5 or the -1 fallback, fails the check. The field turns yellow
		// and is reset to "10", but nothing is stored on this call because bOK is already false.
		int checkIntValue = MWUtils.parseInt(txtCheckInterval.getText(), -1);
		if(checkIntValue < 10)
		{
			bOK = false;
			txtCheckInterval.setBackground(Color.YELLOW);
			txtCheckInterval.setText("10");
		}
		else
			txtCheckInterval.setBackground(Color.WHITE);

		// Every check runs regardless of earlier failures, so all invalid fields are highlighted
		// in a single pass. Fields that pass are set back to white, which undoes highlighting left
		// by an earlier attempt.
		if(MWUtils.isBlank(txtCompDownloadShortName.getText()))
		{
			bOK = false;
			txtCompDownloadShortName.setBackground(Color.YELLOW);
		}
		else
			txtCompDownloadShortName.setBackground(Color.WHITE);

		if(MWUtils.isBlank(txtCompDownloadPassword.getText()))
		{
			bOK = false;
			txtCompDownloadPassword.setBackground(Color.YELLOW);
		}
		else
			txtCompDownloadPassword.setBackground(Color.WHITE);

		if(MWUtils.isBlank(txtPayrollExportFormatName.getText()))
		{
			bOK = false;
			txtPayrollExportFormatName.setBackground(Color.YELLOW);
		}
		else
			txtPayrollExportFormatName.setBackground(Color.WHITE);

		if(MWUtils.isBlank(txtPayrollDownloadPassword.getText()))
		{
			bOK = false;
			txtPayrollDownloadPassword.setBackground(Color.YELLOW);
		}
		else
			txtPayrollDownloadPassword.setBackground(Color.WHITE);

		// Only the form for the selected source is validated; the other form is not checked.
		if(localFileButton.isSelected())
		{
			if(!localFilePanel.checkValues())
				bOK = false;
		}
		else
			if(!ftpFilePanel.checkValues())
				bOK = false;

		if (bOK)
		{
			devInfo.setValue("PAYROLLDOWNLOAD_COMP_SHORT_NAME", txtCompDownloadShortName.getText());
			devInfo.setValue("PAYROLLDOWNLOAD_DOWNLOAD_PWD", txtCompDownloadPassword.getText());
			devInfo.setValue("PAYROLLDOWNLOAD_CHECK_INTERVAL", txtCheckInterval.getText());
			devInfo.setValue("PAYROLLDOWNLOAD_FORMAT_NAME", txtPayrollExportFormatName.getText());
			devInfo.setValue("PAYROLLDOWNLOAD_FORMAT_DOWNLOAD_PASSWORD", txtPayrollDownloadPassword.getText());

			// The inactive source's form is cleared and then written. Its stored values are
			// therefore overwritten with whatever clear leaves, rather than kept from before.
			if(localFileButton.isSelected())
			{
				devInfo.setValue("PAYROLLDOWNLOAD_FILE_LOCATION", "LOCAL");
				localFilePanel.writeValues();
				ftpFilePanel.clear();
				ftpFilePanel.writeValues();
			}
			else
			{
				devInfo.setValue("PAYROLLDOWNLOAD_FILE_LOCATION", "FTP");
				ftpFilePanel.writeValues();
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
		// Each row has a 200-wide label at x 5, with its field starting at x 200. Rows are 25
		// apart starting at 5, so after five rows curTop becomes 130.
		int labelWidth = 200;
		int textFieldLeft = labelWidth;
		int textFieldWidth = 100;
		
		int curTopLocal = 5;
		
		JLabel empUpdCompShortNameLabel = new JLabel("Company Short Name: ");
		empUpdCompShortNameLabel.setSize(labelWidth, 20);
		empUpdCompShortNameLabel.setLocation(5, curTopLocal);
		add(empUpdCompShortNameLabel);
		txtCompDownloadShortName = new JTextField();
		txtCompDownloadShortName.setSize(textFieldWidth, 20);
		txtCompDownloadShortName.setLocation(textFieldLeft, curTopLocal);
		add(txtCompDownloadShortName);
		curTopLocal +=25;
		JLabel empUpdCompPasswordLabel = new JLabel("Company Export Password: ");
		empUpdCompPasswordLabel.setSize(labelWidth, 20);
		empUpdCompPasswordLabel.setLocation(5, curTopLocal);
		add(empUpdCompPasswordLabel);
		txtCompDownloadPassword = new JTextField();
		txtCompDownloadPassword.setSize(textFieldWidth, 20);
		txtCompDownloadPassword.setLocation(textFieldLeft, curTopLocal);
		add(txtCompDownloadPassword);
		curTopLocal +=25;
		JLabel payrollFormatLabel = new JLabel("Payroll Export Format Name: ");
		payrollFormatLabel.setSize(labelWidth, 20);
		payrollFormatLabel.setLocation(5, curTopLocal);
		add(payrollFormatLabel);
		txtPayrollExportFormatName = new JTextField();
		txtPayrollExportFormatName.setSize(textFieldWidth, 20);
		txtPayrollExportFormatName.setLocation(textFieldLeft, curTopLocal);
		add(txtPayrollExportFormatName);
		curTopLocal +=25;
		JLabel payrollFormatPasswordLabel = new JLabel("Payroll Export Format Password: ");
		payrollFormatPasswordLabel.setSize(labelWidth, 20);
		payrollFormatPasswordLabel.setLocation(5, curTopLocal);
		add(payrollFormatPasswordLabel);
		txtPayrollDownloadPassword = new JTextField();
		txtPayrollDownloadPassword.setSize(textFieldWidth, 20);
		txtPayrollDownloadPassword.setLocation(textFieldLeft, curTopLocal);
		add(txtPayrollDownloadPassword);
		curTopLocal +=25;
		JLabel empUpdChkInternalLabel = new JLabel("Check Interval (Min): ");
		empUpdChkInternalLabel.setSize(labelWidth, 20);
		empUpdChkInternalLabel.setLocation(5, curTopLocal);
		add(empUpdChkInternalLabel);
		txtCheckInterval = new JTextField();
		txtCheckInterval.setSize(30, 20);
		txtCheckInterval.setLocation(textFieldLeft, curTopLocal);
		add(txtCheckInterval);
		curTopLocal +=25;
		
		curTop = curTopLocal;
	}
	
	protected void createFileSourceOption()
	{
		int labelWidth = 60;
		
		// Row layout from the left: caption at x 5, "Local File" label at 140, its radio at 195,
		// "FTP File" label at 220, and its radio at 275.
		int curLeft = 5;
		JLabel fileLocationLabel = new JLabel("File Location: ");
		fileLocationLabel.setSize(140, 20);
		fileLocationLabel.setLocation(curLeft, curTop);
		add(fileLocationLabel);
		curLeft +=135;
	
		JLabel localFileLabel= new JLabel("Local File: ");
		localFileLabel.setSize(labelWidth, 20);
		localFileLabel.setLocation(curLeft, curTop);
		add(localFileLabel);
		curLeft +=55;
		localFileButton = new JRadioButton("localFile");
		localFileButton.setSelected(true);
		localFileButton.setSize(20, 20);
		localFileButton.setLocation(curLeft, curTop);
		localFileButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						showFileUploadPanel("local");
					}
				});
		curLeft +=25;
	
		JLabel ftpFileLabel= new JLabel("FTP File: ");
		ftpFileLabel.setSize(labelWidth, 20);
		ftpFileLabel.setLocation(curLeft, curTop);
		add(ftpFileLabel);
		curLeft +=55;
		ftpFileButton = new JRadioButton("ftpFile");
		ftpFileButton.setSize(20, 20);
		ftpFileButton.setLocation(curLeft, curTop);
		ftpFileButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						showFileUploadPanel("ftp");
					}
				});
		curLeft +=25;

		// The group makes the two radios mutually exclusive, so selecting one deselects the other.
		ButtonGroup fileLocationGroup = new ButtonGroup();
		fileLocationGroup.add(localFileButton);
		fileLocationGroup.add(ftpFileButton);
		
		// The radio buttons are added to the panel only here; localFileLabel and ftpFileLabel were
		// already added above.
		add(localFileLabel);
		add(localFileButton);
		add(ftpFileLabel);
		add(ftpFileButton);
		
		// Moves curTop down one row so the source forms sit below this row.
		curTop += 25;
		
	}
	/**
	 * Called by the radio listeners with "local" or "ftp" to swap which form is visible. Any other
	 * string changes nothing.
	 */
	protected void showFileUploadPanel(String location)
	{
		if(location.equals("local"))
		{
			ftpFilePanel.setVisibility(false);
			localFilePanel.setVisibility(true);
		}
		else if(location.equals("ftp"))
		{
			localFilePanel.setVisibility(false);
			ftpFilePanel.setVisibility(true);
		}
	}
}

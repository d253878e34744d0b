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

/**
 * Settings panel for rate table uploads. Common fields sit at the top, then a local/FTP choice,
 * then one of two source forms. All values are read from and saved to devInfo.
 */
public class GUI_RateTableUpload_Settings extends JPanel implements MWDeviceSettings {

    
    private static final long serialVersionUID = -235611033066581238L;

    protected boolean bNew = false;
    protected MWDeviceInfo devInfo;

    protected JTextField txt_CompUploadShortName;
    protected JTextField txt_CompUploadPassword;
    protected JComboBox cmb_FileType;
    protected JTextField txt_CheckInterval;

    protected String fileLocation;
    protected JRadioButton localFileButton;
    protected JRadioButton ftpFileButton;

    protected Form_LocalFile localFilePanel;
    protected Form_FtpFile ftpFilePanel;

    protected int curTop = 5;

    //Create panel for rate table upload settings
    public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
        // The build order below matters. The common panel moves curTop from 5 to 105, the radio
        // row sits at 105 and moves it to 130, and both source forms start at 130.
        devInfo = _devInfo;
        bNew = bAddNew;

        //Create main panel for settings
        setLayout(null);
        //Panel to show common settings for rate upload
        createCommonSettingsPanel();
        //Add radio buttons to panel for local file/ftp file
        createFileSourceOption();

        //Create panel to show local file settings to be used
        localFilePanel = new Form_LocalFile("RATETABLE", curTop, devInfo);
        // Both forms are placed at the same curTop and overlap, so only one should be visible at a
        // time, switched through setVisibility.
        add(localFilePanel.getPanel());

        //Create panel to show ftp file settings to be used
        ftpFilePanel = new Form_FtpFile("RATETABLE", curTop, devInfo);
        add(ftpFilePanel.getPanel());

        //Set values of all component panels
        if (!bNew) {
            txt_CompUploadShortName.setText(devInfo.getValue("RATETABLE_COMP_SHORT_NAME", ""));
            txt_CompUploadPassword.setText(devInfo.getValue("RATETABLE_UPLOAD_PWD", ""));
            // The file type is stored as a combo index, so its meaning depends on the order of the
            // addItem calls in createCommonSettingsPanel.
            cmb_FileType.setSelectedIndex(devInfo.getValue("RATETABLE_FILE_TYPE", 0));
            txt_CheckInterval.setText(devInfo.getValue("RATETABLE_CHECK_INTERVAL", ""));
            //This value is set by radio button
            fileLocation = devInfo.getValue("RATETABLE_FILE_LOCATION", "LOCAL");
            // Any stored location other than "LOCAL" is shown as FTP. Only the FTP branch changes
            // the radio buttons, because localFileButton starts out selected.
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

        //All components has been added, get the preferred size for the panel
        setPreferredSize(new Dimension(320, 490));
    }

    //Method to save the data input into the GUI when save button is clicked 
    public boolean doSave() {
        //Gernic confirmation boolean
        boolean bOK = true;

        // The -1 default falls under the <= 0 check, so text that yields the default is rejected
        // along with zero and negatives.
        int checkIntValue = MWUtils.parseInt(txt_CheckInterval.getText(), -1);
        if (checkIntValue <= 0) {
            bOK = false;
            txt_CheckInterval.setBackground(Color.YELLOW);
            // A rejected interval is marked yellow and refilled with 5, but this save still
            // returns false; a later save accepts the 5.
            txt_CheckInterval.setText("5");
        } else {
            txt_CheckInterval.setBackground(Color.WHITE);
        }

        // Every check runs even after an earlier one fails, so all bad fields are highlighted in a
        // single pass.
        if (MWUtils.isBlank(txt_CompUploadShortName.getText())) {
            bOK = false;
            txt_CompUploadShortName.setBackground(Color.YELLOW);
        } else {
            txt_CompUploadShortName.setBackground(Color.WHITE);
        }
        if (MWUtils.isBlank(txt_CompUploadPassword.getText())) {
            bOK = false;
            txt_CompUploadPassword.setBackground(Color.YELLOW);
        } else {
            txt_CompUploadPassword.setBackground(Color.WHITE);
        }

        //Check whether values in particular form are all present
        if (localFileButton.isSelected()) {
            // Only the form matching the selected radio button is validated; the hidden form's
            // contents do not block saving.
            if (!localFilePanel.checkValues()) {
                bOK = false;
            }
        } else {
            if (!ftpFilePanel.checkValues()) {
                bOK = false;
            }
        }

        //If all fields are valid in their respective form save to info, else beep the panel is erroneous
        if (bOK) {
            devInfo.setValue("RATETABLE_COMP_SHORT_NAME", txt_CompUploadShortName.getText());
            devInfo.setValue("RATETABLE_UPLOAD_PWD", txt_CompUploadPassword.getText());
            devInfo.setValue("RATETABLE_FILE_TYPE", cmb_FileType.getSelectedIndex());
            devInfo.setValue("RATETABLE_CHECK_INTERVAL", txt_CheckInterval.getText());

            //Save data in respective form to save the settings saved and clear those which doesnt not apply at the moment
            if (localFileButton.isSelected()) {
                devInfo.setValue("RATETABLE_FILE_LOCATION", "LOCAL");
                localFilePanel.writeValues();
                // The form that is not chosen is cleared and then written, so its stored settings
                // take the cleared values instead of keeping earlier input.
                ftpFilePanel.clear();
                ftpFilePanel.writeValues();
            } else {
                devInfo.setValue("RATETABLE_FILE_LOCATION", "FTP");
                ftpFilePanel.writeValues();
                localFilePanel.clear();
                localFilePanel.writeValues();
            }
        } else {
            // On failure this method writes nothing to devInfo; the beep and the yellow fields are
            // the only feedback.
            Toolkit.getDefaultToolkit().beep();
        }
        return bOK;
    }

    protected void createCommonSettingsPanel() {

        int labelWidth = 140;
        int curTopLocal = 5;

        //Set layout and add compnay short name to panel
        JLabel lblUpdCompShortNameLabel = new JLabel("Company Short Name: ");
        lblUpdCompShortNameLabel.setSize(labelWidth, 20);
        lblUpdCompShortNameLabel.setLocation(5, curTopLocal);
        add(lblUpdCompShortNameLabel);

        txt_CompUploadShortName = new JTextField();
        txt_CompUploadShortName.setSize(100, 20);
        txt_CompUploadShortName.setLocation(labelWidth, curTopLocal);
        add(txt_CompUploadShortName);

        curTopLocal += 25;

        //Add comapny upload password to panel
        JLabel lblUpdCompPasswordLabel = new JLabel("Upload Password: ");
        lblUpdCompPasswordLabel.setSize(labelWidth, 20);
        lblUpdCompPasswordLabel.setLocation(5, curTopLocal);
        add(lblUpdCompPasswordLabel);

        txt_CompUploadPassword = new JTextField();
        txt_CompUploadPassword.setSize(100, 20);
        txt_CompUploadPassword.setLocation(labelWidth, curTopLocal);
        add(txt_CompUploadPassword);
        
        curTopLocal += 25;

        //Add file type drop down to choose the type of file to be used
        JLabel lblUpdFileTypeLabel = new JLabel("File Type: ");
        lblUpdFileTypeLabel.setSize(labelWidth, 20);
        lblUpdFileTypeLabel.setLocation(5, curTopLocal);
        add(lblUpdFileTypeLabel);

        cmb_FileType = new JComboBox<String>();
        // Item order fixes the stored RATETABLE_FILE_TYPE index (0 is CSV through 3 is XML);
        // reordering changes what existing saved settings mean.
        cmb_FileType.addItem("CSV");
        cmb_FileType.addItem("Excel");
        cmb_FileType.addItem("Excel CSV");
        cmb_FileType.addItem("XML");

        cmb_FileType.setSize(100, 20);
        cmb_FileType.setLocation(labelWidth, curTopLocal);
        add(cmb_FileType);

        curTopLocal += 25;

        //Add field for check time interval
        JLabel lblUpdChkInternalLabel = new JLabel("Check Interval (Min): ");
        lblUpdChkInternalLabel.setSize(labelWidth, 20);
        lblUpdChkInternalLabel.setLocation(5, curTopLocal);
        add(lblUpdChkInternalLabel);

        txt_CheckInterval = new JTextField();
        txt_CheckInterval.setSize(30, 20);
        txt_CheckInterval.setLocation(labelWidth, curTopLocal);
        add(txt_CheckInterval);

        curTopLocal += 25;

        // Hands the next free row to createFileSourceOption: four rows of 25 take curTop from 5 to
        // 105.
        curTop = curTopLocal;

    }

    //Add radio buttons to select the form to be used
    protected void createFileSourceOption() {

        int labelWidth = 60;
        int curLeft = 5;

        //Add label for file location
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

        //Radio buttens for local file and ftp file
        //Radio button for local file
        localFileButton = new JRadioButton("localFile");
        // Local is the default choice, matching the "LOCAL" default used when stored settings are
        // loaded.
        localFileButton.setSelected(true);
        localFileButton.setSize(20, 20);
        localFileButton.setLocation(curLeft, curTop);
        localFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showFileUploadPanel("local");
            }
        });

        curLeft += 25;

        //Label for ftp file
        JLabel ftpFileLabel = new JLabel("FTP file: ");
        ftpFileLabel.setSize(labelWidth, 20);
        ftpFileLabel.setLocation(curLeft, curTop);
        add(ftpFileLabel);
        
        curLeft += 48;

        //Radio buttons for ftp file
        ftpFileButton = new JRadioButton("ftpFile");
        ftpFileButton.setSize(20, 20);
        ftpFileButton.setLocation(curLeft, curTop);
        ftpFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showFileUploadPanel("ftp");
            }
        });
        
        curLeft += 25;

        //Create button group for the radio buttons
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
     * Only "local" and "ftp" switch forms; any other string leaves the current visibility
     * unchanged.
     */
    protected void showFileUploadPanel(String location) {
		if(location.equals("local")){
			ftpFilePanel.setVisibility(false);
			localFilePanel.setVisibility(true);
		}else if(location.equals("ftp")){
			localFilePanel.setVisibility(false);
			ftpFilePanel.setVisibility(true);
		}
	}
}

/*
 * Builds a Swing panel for the time-off-taken upload settings, places its fields at fixed pixel
 * positions, loads stored values from the device info when editing, and validates and writes them
 * back on save. init must run first. Its two layout helpers advance curTop, and both file-source
 * sub-forms are then placed at that same position. A pair of radio buttons switches which sub-form
 * is visible. doSave uses the same selection to decide which sub-form is checked and saved and
 * which one is cleared.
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

/**
 * Panel state is kept in protected fields so that the layout helpers, init, doSave and the button
 * listeners can share it.
 */
public class GUI_TimeOffTakenUpload_Settings extends JPanel implements MWDeviceSettings {

    private static final long serialVersionUID = -5213959957629959867L;
    
    /**
     * True when init is called for a new device; stored values are then not loaded, and the
     * defaults set by the layout helpers remain: empty fields, the first file type and the
     * local-file button selected.
     */
    protected boolean bNew = false;
    /**
     * Key-value store that init reads and doSave writes; both sub-forms are handed this same
     * instance.
     */
    protected MWDeviceInfo devInfo;
    
    protected JTextField timeOffTakenUpload_CompUploadShortName;    
    protected JTextField timeOffTakenUpload_CompUploadPassword;
    /**
     * Raw JComboBox; the selected index is what gets stored (0 CSV, 1 Excel, 2 Excel CSV, 3 XML,
     * in the order added), not the label text.
     */
    protected JComboBox timeOffTakenUpload_FileType;
    protected JTextField timeOffTakenUpload_CheckInterval;

    /**
     * Set only when existing settings are loaded; doSave does not use it and reads the selected
     * radio button instead.
     */
    protected String fileLocation;
    protected JRadioButton localFileButton;
    protected JRadioButton ftpFileButton;

    protected Form_LocalFile localFilePanel;
    protected Form_FtpFile ftpFilePanel;

    /**
     * Next free row for the absolute layout: it starts at 5, becomes 105 after the four common
     * rows (5 + 4 × 25), then 130 after the file-location row, which is where both sub-forms are
     * placed.
     */
    protected int curTop = 5;
    
    public GUI_TimeOffTakenUpload_Settings() {        
        super();
    }
    
    @Override
    public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
        this.devInfo = _devInfo;
        this.bNew = bAddNew;
        
        // A null layout is what lets the helpers' setSize and setLocation calls take effect; the
        // two helpers must run in this order because the second one reads the curTop value the
        // first one sets.
        setLayout(null);
        createCommonSettingsPanel();
        createFileSourceOption();

        // Both sub-forms get the same key prefix and the same top, so they overlap; setVisibility
        // is what keeps only one of them shown.
        localFilePanel = new Form_LocalFile("TIMEOFFTAKENUPLOAD", this.curTop, this.devInfo);
        add(localFilePanel.getPanel());

        ftpFilePanel = new Form_FtpFile("TIMEOFFTAKENUPLOAD", this.curTop, this.devInfo);
        add(ftpFilePanel.getPanel());

        if (!bNew) {
            timeOffTakenUpload_CompUploadShortName.setText(this.devInfo.getValue("TIMEOFFTAKENUPLOAD_COMP_SHORT_NAME", ""));
            timeOffTakenUpload_CompUploadPassword.setText(this.devInfo.getValue("TIMEOFFTAKENUPLOAD_UPLOAD_PWD", ""));
            // The stored value is an index; JComboBox.setSelectedIndex throws
            // IllegalArgumentException for any value outside -1..3 with four items.
            timeOffTakenUpload_FileType.setSelectedIndex(this.devInfo.getValue("TIMEOFFTAKENUPLOAD_FILE_TYPE", 0));
            timeOffTakenUpload_CheckInterval.setText(devInfo.getValue("TIMEOFFTAKENUPLOAD_CHECK_INTERVAL", ""));

            // Any stored value other than exactly "LOCAL", such as the "FTP" that doSave writes,
            // takes the FTP branch.
            this.fileLocation = devInfo.getValue("TIMEOFFTAKENUPLOAD_FILE_LOCATION", "LOCAL");      
            if (this.fileLocation.equals("LOCAL")) {
                // Only the sub-form for the stored source is asked to load its values.
                localFilePanel.getValues();
                ftpFilePanel.setVisibility(false);
                localFilePanel.setVisibility(true);
            }
            else {
                ftpFilePanel.getValues();
                localFilePanel.setVisibility(false);
                ftpFilePanel.setVisibility(true);

                // The local button is already selected by createFileSourceOption, so only the FTP
                // case needs to flip the radio buttons.
                localFileButton.setSelected(false);
                ftpFileButton.setSelected(true);
            }
        }
        
        // With a null layout the panel cannot work out a preferred size from its children, so one
        // is set here.
        setPreferredSize(new Dimension(320, 490));        
    }

    /**
     * Runs every check without returning early, so all bad fields are highlighted at once; nothing
     * is written to devInfo unless every check passes, and a failed save beeps and returns false.
     */
    public boolean doSave() {
        boolean bOK = true;
        
        // Text that does not parse falls back to -1, so "abc", an empty field and "0" all fail the
        // positive check.
        int checkIntValue = MWUtils.parseInt(this.timeOffTakenUpload_CheckInterval.getText(), -1);
        if (checkIntValue <= 0) {
            bOK = false;
            this.timeOffTakenUpload_CheckInterval.setBackground(Color.YELLOW);
            // A bad interval is replaced with 5 in the field, but bOK stays false, so the user has
            // to save again for that value to be kept.
            this.timeOffTakenUpload_CheckInterval.setText("5");
        }
        else {
            this.timeOffTakenUpload_CheckInterval.setBackground(Color.WHITE);
        }

        if (MWUtils.isBlank(this.timeOffTakenUpload_CompUploadShortName.getText())) {
            bOK = false;
            this.timeOffTakenUpload_CompUploadShortName.setBackground(Color.YELLOW);
        }
        else {
            this.timeOffTakenUpload_CompUploadShortName.setBackground(Color.WHITE);
        }
        
        if (MWUtils.isBlank(this.timeOffTakenUpload_CompUploadPassword.getText())) {
            bOK = false;
            this.timeOffTakenUpload_CompUploadPassword.setBackground(Color.YELLOW);
        }
        else {
            this.timeOffTakenUpload_CompUploadPassword.setBackground(Color.WHITE);
        }

        // Only the sub-form that matches the selected radio button is validated; the hidden
        // sub-form's contents are ignored.
        if (localFileButton.isSelected()) {
            if (!localFilePanel.checkValues())
                bOK = false;
        }
        else {
            if (!ftpFilePanel.checkValues())
                bOK = false;
        }

        if (bOK) {
            this.devInfo.setValue("TIMEOFFTAKENUPLOAD_COMP_SHORT_NAME", this.timeOffTakenUpload_CompUploadShortName.getText());
            this.devInfo.setValue("TIMEOFFTAKENUPLOAD_UPLOAD_PWD", this.timeOffTakenUpload_CompUploadPassword.getText());
            this.devInfo.setValue("TIMEOFFTAKENUPLOAD_FILE_TYPE", this.timeOffTakenUpload_FileType.getSelectedIndex());
            this.devInfo.setValue("TIMEOFFTAKENUPLOAD_CHECK_INTERVAL", this.timeOffTakenUpload_CheckInterval.getText());

            if (localFileButton.isSelected()) {
                this.devInfo.setValue("TIMEOFFTAKENUPLOAD_FILE_LOCATION", "LOCAL");
                localFilePanel.writeValues();
                // Clear out the FTP file settings
                ftpFilePanel.clear();
                // Writing after the clear saves the emptied values, so the settings of the unused
                // source are overwritten in devInfo instead of being kept.
                ftpFilePanel.writeValues();
            }
            else {
                this.devInfo.setValue("TIMEOFFTAKENUPLOAD_FILE_LOCATION", "FTP");
                ftpFilePanel.writeValues();
                // Clear out the local file settings
                localFilePanel.clear();
                localFilePanel.writeValues();
            }
        }
        else {
            Toolkit.getDefaultToolkit().beep();
        }
        
        return bOK;
    }    

    /**
     * Lays out four label and input rows 25 px apart starting at y=5, with labels at x=5 and
     * inputs at x=140, then stores the next free row, 105, in curTop for the helpers that follow.
     */
    protected void createCommonSettingsPanel() {
        int labelWidth = 140;
        int curTopLocal = 5;

        JLabel timeOffTakenUpdCompShortNameLabel = new JLabel("Company Short Name: ");
        timeOffTakenUpdCompShortNameLabel.setSize(labelWidth, 20);
        timeOffTakenUpdCompShortNameLabel.setLocation(5, curTopLocal);
        add(timeOffTakenUpdCompShortNameLabel);
        timeOffTakenUpload_CompUploadShortName = new JTextField();
        timeOffTakenUpload_CompUploadShortName.setSize(100, 20);
        timeOffTakenUpload_CompUploadShortName.setLocation(labelWidth, curTopLocal);
        add(timeOffTakenUpload_CompUploadShortName);
        curTopLocal += 25;
        JLabel timeOffTakenUpdCompPasswordLabel = new JLabel("Upload Password: ");
        timeOffTakenUpdCompPasswordLabel.setSize(labelWidth, 20);
        timeOffTakenUpdCompPasswordLabel.setLocation(5, curTopLocal);
        add(timeOffTakenUpdCompPasswordLabel);
        timeOffTakenUpload_CompUploadPassword = new JTextField();
        timeOffTakenUpload_CompUploadPassword.setSize(100, 20);
        timeOffTakenUpload_CompUploadPassword.setLocation(labelWidth, curTopLocal);
        add(timeOffTakenUpload_CompUploadPassword);
        curTopLocal += 25;
        JLabel timeOffTakenUpdFileTypeLabel = new JLabel("File Type: ");
        timeOffTakenUpdFileTypeLabel.setSize(labelWidth, 20);
        timeOffTakenUpdFileTypeLabel.setLocation(5, curTopLocal);
        add(timeOffTakenUpdFileTypeLabel);
        timeOffTakenUpload_FileType = new JComboBox();
        timeOffTakenUpload_FileType.addItem("CSV");
        timeOffTakenUpload_FileType.addItem("Excel");
        timeOffTakenUpload_FileType.addItem("Excel CSV");
        timeOffTakenUpload_FileType.addItem("XML");
        timeOffTakenUpload_FileType.setSize(100, 20);
        timeOffTakenUpload_FileType.setLocation(labelWidth, curTopLocal);
        add(timeOffTakenUpload_FileType);
        curTopLocal += 25;
        JLabel timeOffTakenUpdChkInternalLabel = new JLabel("Check Interval (Min): ");
        timeOffTakenUpdChkInternalLabel.setSize(labelWidth, 20);
        timeOffTakenUpdChkInternalLabel.setLocation(5, curTopLocal);
        add(timeOffTakenUpdChkInternalLabel);
        timeOffTakenUpload_CheckInterval = new JTextField();
        timeOffTakenUpload_CheckInterval.setSize(30, 20);
        timeOffTakenUpload_CheckInterval.setLocation(labelWidth, curTopLocal);
        add(timeOffTakenUpload_CheckInterval);
        curTopLocal += 25;

        this.curTop = curTopLocal;
    }

    /**
     * Adds one row at curTop holding the location label and two label/radio-button pairs at x = 5,
     * 140, 195, 220 and 268 (5 + 135, + 55, + 25, + 48), then moves curTop down 25.
     */
    protected void createFileSourceOption() {
        int labelWidth = 60;
        int curLeft = 5;

        JLabel fileLocationLabel = new JLabel("File location: ");
        fileLocationLabel.setSize(140, 20);
        fileLocationLabel.setLocation(5, this.curTop);
        add(fileLocationLabel);

        curLeft += 135;
        JLabel localFileLabel = new JLabel("Local file: ");
        localFileLabel.setSize(labelWidth, 20);
        localFileLabel.setLocation(curLeft, this.curTop);
        add(localFileLabel);
        curLeft += 55;

        localFileButton = new JRadioButton("localFile");
        // Selected by default, so a new device starts with the local file as its source.
        localFileButton.setSelected(true);
        localFileButton.setSize(20, 20);
        localFileButton.setLocation(curLeft, this.curTop);
        // The listeners use localFilePanel and ftpFilePanel, which init creates only after this
        // method returns.
        localFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showFileUploadPanel("local");
            }
        });
        curLeft += 25;

        JLabel ftpFileLabel = new JLabel("FTP file: ");
        ftpFileLabel.setSize(labelWidth, 20);
        ftpFileLabel.setLocation(curLeft, this.curTop);
        add(ftpFileLabel);
        curLeft += 48;
        ftpFileButton = new JRadioButton("ftpFile");
        ftpFileButton.setSize(20, 20);
        ftpFileButton.setLocation(curLeft, this.curTop);
        ftpFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showFileUploadPanel("ftp");
            }
        });
        curLeft += 25;

        // The group makes the two buttons mutually exclusive, which doSave relies on when it
        // treats "local not selected" as FTP.
        ButtonGroup fileLocationGroup = new ButtonGroup();
        fileLocationGroup.add(localFileButton);
        fileLocationGroup.add(ftpFileButton);

        add(localFileLabel);
        add(localFileButton);
        add(ftpFileLabel);
        add(ftpFileButton);

        this.curTop += 25;
    }

    /**
     * Any value other than "local" or "ftp" leaves both sub-forms unchanged.
     */
    protected void showFileUploadPanel(String location) {
        if (location.equals("local")) {
            ftpFilePanel.setVisibility(false);
            localFilePanel.setVisibility(true);
        }
        else if (location.equals("ftp")) {
            localFilePanel.setVisibility(false);
            ftpFilePanel.setVisibility(true);
        }
    }
}

/*
 * Builds a Swing settings panel for a company document upload and moves its values to and from the
 * device's stored settings in devInfo. init lays the form out top to bottom, using curTop as the
 * shared running y position. When editing an existing device it fills the fields from stored
 * values, then shows the local directory sub-panel or the FTP sub-panel according to the saved
 * file location. doSave checks the required fields and marks blank ones yellow. Only when all pass
 * does it write every value back under keys starting with COMPANY_DOCUMENT_UPLOAD; otherwise it
 * beeps and stores nothing.
 */
package zeyt.mw.terms.upload;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.terms.download.forms.Form_FtpFile;

public class GUI_CompanyDocumentUpload_Settings extends JPanel implements MWDeviceSettings {
	/**
	 * Set by init from bAddNew; when true the stored values are not loaded, so a new device starts
	 * with blank fields.
	 */
	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;  
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	protected JTextField ui_CompUploadShortName;
	protected JTextField ui_CompUploadPassword;
	protected JComboBox ui_Type;
	/**
	 * Display labels for ui_Type, parallel to _TypesMessageValues: the combo index selects the
	 * stored value, so picking "Tax Document" (index 1) saves TAX_DOCUMENT. Both arrays must keep
	 * the same length and order.
	 */
	private String [] _Types = { "Company Document", "Tax Document" };
	private String [] _TypesMessageValues = { 
			"HR_DOCUMENT", 
			"TAX_DOCUMENT" 
	};

	protected JTextField ui_DocumentCategory;
	protected JTextField ui_DocumentType;

	protected String fileLocation;
	protected JRadioButton localFileButton;
	protected JRadioButton ftpFileButton;
	protected ButtonGroup saveLocation;
	/**
	 * Both sub-panels are placed at the same spot below the radio row; init and
	 * showFileUploadPanel keep one visible and hide the other.
	 */
	protected Form_Local localDirectoryPanel;
	protected Form_FtpFile ftpDirectoryPanel;
	
	/**
	 * Sub-panel holding a local directory path, stored under fieldName + "_LOCAL_DIRECTORY".
	 * getPanel must run before the other methods because it creates localDirectoryName and
	 * localFilePanel, which they use.
	 */
	private class Form_Local extends JPanel {
		protected MWDeviceInfo devInfo;
		
		protected String fieldName;
		protected JTextField localDirectoryName;
		protected JFileChooser fileChooser;
	
		protected JPanel localFilePanel;
		protected int curTop;
	
		public Form_Local(String field, int top, MWDeviceInfo _devInfo) {
			init(field, top, _devInfo);
		}
		protected void init(String field, int top, MWDeviceInfo _devInfo) {
			fieldName = field;
			curTop = top;
			devInfo = _devInfo;
		} 
		public JPanel getPanel() {
			int labelWidth = 200;
			int curTopLocal = 5;
			
			localFilePanel = new JPanel();
			// The parent uses a null layout, so this panel needs an explicit size and location to
			// appear.
			localFilePanel.setSize(400, 250);
			localFilePanel.setLocation(0, curTop);
	    
			JLabel fileNameLabel = new JLabel("Directory Name: ");
			fileNameLabel.setSize(labelWidth, 20);
			fileNameLabel.setLocation(5, curTopLocal);
			localFilePanel.add(fileNameLabel);
	    
			localDirectoryName = new JTextField();
			localDirectoryName.setSize(200, 20);
			localDirectoryName.setLocation(labelWidth, curTopLocal);
			localFilePanel.add(localDirectoryName);
	        curTopLocal += 25;
	    
	        fileChooser = new JFileChooser();
	        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	        
			JButton browseButton = new JButton("Browse");
			browseButton.setSize(80, 20);
			browseButton.setLocation(labelWidth, curTopLocal);
			browseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Starts the chooser near the current entry: a path that is not an existing
					// directory is replaced by its parent, e.g. C:\in\x.txt opens in C:\in; a path
					// with no parent yields null and the default folder is kept.
					String previousFilename = localDirectoryName.getText();
					if (! MWUtils.isBlank(previousFilename)) {
						File file = new File(previousFilename);
						if (! file.isDirectory()) {
							file = file.getParentFile();
						}
						if (file != null) {
							fileChooser.setCurrentDirectory(file);
						}
					}

					// Blocks until the dialog closes; only an approved choice replaces the text,
					// so cancelling keeps the previous entry.
					int returnVal = fileChooser.showOpenDialog(Form_Local.this);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						String filename = fileChooser.getSelectedFile().getAbsolutePath();
						localDirectoryName.setText(filename);
					}
				}
			});
			localFilePanel.add(browseButton);
			curTopLocal += 25;
	    
			localFilePanel.setLayout(null);
	    
			return localFilePanel;
		} 
		public void getValues() {
			localDirectoryName.setText(devInfo.getValue(fieldName + "_LOCAL_DIRECTORY", ""));
		} 
		/**
		 * Only checks that the text is not blank; whether the folder exists is not tested. Blank
		 * turns the field yellow, otherwise white, clearing an earlier mark.
		 */
		public boolean checkValues() {
			boolean ok = true;
			if (MWUtils.isBlank(localDirectoryName.getText())) {
				ok = false;
				localDirectoryName.setBackground(Color.YELLOW);
			} else {
				localDirectoryName.setBackground(Color.WHITE);
			}
	    
			return ok;
		} 
		public void writeValues() {
			devInfo.setValue(fieldName + "_LOCAL_DIRECTORY", localDirectoryName.getText());
		} 
		public void setVisibility(boolean visible) {
			localFilePanel.setVisible(visible);
		}
	}
	/**
	 * Running y position shared by the builders: createCommonSettingsPanel sets it to 130 (5 plus
	 * five rows of 25), and createFileSourceOption draws its row there and moves it to 155, where
	 * init places both sub-panels.
	 */
	protected int curTop = 5;

	HandPunchMW hpMW;
	/**
	 * Prepended to every stored key, e.g. COMPANY_DOCUMENT_UPLOAD_TYPE, and passed to both
	 * sub-panels as their field name.
	 */
	private String prefix = "COMPANY_DOCUMENT_UPLOAD"; 
	protected String logPrefix = "CompanyDocumentUpload";

	/**
	 * Order matters: the common rows come first so curTop is 130, then the radio row, then the
	 * sub-panels at the updated curTop; all must exist before the loading and visibility code
	 * below uses them.
	 */
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		hpMW = _hpMW;
		devInfo = _devInfo;
		bNew = bAddNew;
		setLayout(null);
		mwLog = hpMW.getLog();
		mwPrefs = hpMW.getPreferences();
		setPreferredSize(new Dimension(320, 200));
		createCommonSettingsPanel();
	    
		createFileSourceOption();
		localDirectoryPanel = new Form_Local(prefix, curTop, devInfo);
		add(localDirectoryPanel.getPanel());
		
		ftpDirectoryPanel = new Form_FtpFile(prefix, curTop, devInfo);
		add(ftpDirectoryPanel.getPanel());
	    
		if (!bNew) {
			ui_CompUploadShortName.setText(devInfo.getValue(prefix + "_COMP_SHORT_NAME", ""));
			ui_CompUploadPassword.setText(devInfo.getValue(prefix + "_UPLOAD_PWD", ""));
			// Reverse lookup of the stored type in _TypesMessageValues; a value not in the list
			// leaves index 0, the same as the default HR_DOCUMENT, so the combo shows "Company
			// Document".
			int index = 0;
			String type = devInfo.getValue(prefix + "_TYPE", "HR_DOCUMENT");
			for (int i = 0;i < _TypesMessageValues.length;i++) {
				if (type.equals(_TypesMessageValues[i])) {
					index = i;
					break;
				}
			}
			ui_Type.setSelectedIndex(index);
			ui_DocumentCategory.setText(devInfo.getValue(prefix + "_DOCUMENT_CATEGORY", ""));
			ui_DocumentType.setText(devInfo.getValue(prefix + "_DOCUMENT_TYPE", ""));
			
			// Each sub-panel loads its own stored values, only for an existing device.
			localDirectoryPanel.getValues();
			ftpDirectoryPanel.getValues();
		}
		
		// Read even for a new device, defaulting to LOCAL; any other stored value, such as FTP,
		// selects the FTP panel. Calling setSelected fires no ActionEvent, so visibility is set
		// directly here.
		fileLocation = devInfo.getValue(this.prefix + "_FILE_LOCATION", "LOCAL");
		if (fileLocation.equals("LOCAL")) {
			localFileButton.setSelected(true);
			ftpDirectoryPanel.setVisibility(false);
			localDirectoryPanel.setVisibility(true);
		} else {
			localDirectoryPanel.setVisibility(false);
			ftpDirectoryPanel.setVisibility(true);
			localFileButton.setSelected(false);
			ftpFileButton.setSelected(true);
		}
	} 
	/**
	 * Runs every check without stopping early, so all blank fields are marked at once. Only the
	 * sub-panel for the selected location is validated, but both write their values on success.
	 */
	public boolean doSave() {
		boolean bOK = true;
		if (MWUtils.isBlank(ui_CompUploadShortName.getText())) {
			bOK = false;
			ui_CompUploadShortName.setBackground(Color.YELLOW);
		} else {
			ui_CompUploadShortName.setBackground(Color.WHITE);
		}
		if (MWUtils.isBlank(ui_CompUploadPassword.getText())) {
			bOK = false;
			ui_CompUploadPassword.setBackground(Color.YELLOW);
		} else {
			ui_CompUploadPassword.setBackground(Color.WHITE);
		}
		if (localFileButton.isSelected()) {
			if (!localDirectoryPanel.checkValues()) {
				bOK = false;
			}
		} else if (!ftpDirectoryPanel.checkValues()) {
			bOK = false;
		}
	    
		if (bOK) {
			devInfo.setValue(prefix + "_COMP_SHORT_NAME", ui_CompUploadShortName.getText());
			devInfo.setValue(prefix + "_UPLOAD_PWD", ui_CompUploadPassword.getText());
			devInfo.setValue(prefix + "_TYPE", _TypesMessageValues[ui_Type.getSelectedIndex()]);
			devInfo.setValue(prefix + "_DOCUMENT_CATEGORY", ui_DocumentCategory.getText());
			devInfo.setValue(prefix + "_DOCUMENT_TYPE", ui_DocumentType.getText());

			localDirectoryPanel.writeValues();
			ftpDirectoryPanel.writeValues();

			// Stores LOCAL or FTP from the radio state; init reads this key back to choose the
			// visible sub-panel.
			if (localFileButton.isSelected()) {
				devInfo.setValue(prefix + "_FILE_LOCATION", "LOCAL");
			} else {
				devInfo.setValue(prefix + "_FILE_LOCATION", "FTP");
			}
		} else {
			// On failure nothing is written, so earlier stored values stay unchanged; the beep is
			// the only feedback besides the yellow fields.
			Toolkit.getDefaultToolkit().beep();
		}
		return bOK;
	}
	/**
	 * Adds five label and field rows 25 pixels apart from y=5, labels at x=5 and fields at x=180,
	 * then leaves curTop just below the last row.
	 */
	protected void createCommonSettingsPanel() {
		int labelWidth = 180;
		int curTopLocal = 5;
	    
		JLabel uiUpdCompShortNameLabel = new JLabel("Company Short Name: ");
		uiUpdCompShortNameLabel.setSize(labelWidth, 20);
		uiUpdCompShortNameLabel.setLocation(5, curTopLocal);
		add(uiUpdCompShortNameLabel);
	    
		ui_CompUploadShortName = new JTextField();
		ui_CompUploadShortName.setSize(100, 20);
		ui_CompUploadShortName.setLocation(labelWidth, curTopLocal);
		add(ui_CompUploadShortName);
		curTopLocal += 25;
	    
		JLabel uiUpdCompPasswordLabel = new JLabel("Information Import Password: ");
		uiUpdCompPasswordLabel.setSize(labelWidth, 20);
		uiUpdCompPasswordLabel.setLocation(5, curTopLocal);
		add(uiUpdCompPasswordLabel);
	    
		ui_CompUploadPassword = new JTextField();
		ui_CompUploadPassword.setSize(100, 20);
		ui_CompUploadPassword.setLocation(labelWidth, curTopLocal);
		add(ui_CompUploadPassword);
		curTopLocal += 25;

		JLabel uiTypeLabel = new JLabel("Type of Upload: ");
		uiTypeLabel.setSize(labelWidth, 20);
		uiTypeLabel.setLocation(5, curTopLocal);
		add(uiTypeLabel);
	    
		ui_Type = new JComboBox(_Types);
		ui_Type.setSize(150, 20);
		ui_Type.setLocation(labelWidth, curTopLocal);
		add(ui_Type);
		curTopLocal += 25;

		JLabel uiDocCategoryLabel = new JLabel("Document Category: ");
		uiDocCategoryLabel.setSize(labelWidth, 20);
		uiDocCategoryLabel.setLocation(5, curTopLocal);
		add(uiDocCategoryLabel);
	    
		ui_DocumentCategory = new JTextField();
		ui_DocumentCategory.setSize(150, 20);
		ui_DocumentCategory.setLocation(labelWidth, curTopLocal);
		add(ui_DocumentCategory);
		curTopLocal += 25;

		JLabel uiDocTypeLabel = new JLabel("Document Type: ");
		uiDocTypeLabel.setSize(labelWidth, 20);
		uiDocTypeLabel.setLocation(5, curTopLocal);
		add(uiDocTypeLabel);
	    
		ui_DocumentType = new JTextField();
		ui_DocumentType.setSize(150, 20);
		ui_DocumentType.setLocation(labelWidth, curTopLocal);
		add(ui_DocumentType);
		curTopLocal += 25;
	    
		curTop = curTopLocal;
	}
	/**
	 * Lays one row at curTop: the caption at x=5, the local label at 165 with its radio at 265,
	 * the FTP label at 290 with its radio at 390.
	 */
	protected void createFileSourceOption() {
		int labelWidth = 100;
		
		int curLeft = 5;
		JLabel fileLocationLabel = new JLabel("Upload Directory Location: ");
		fileLocationLabel.setSize(170, 20);
		fileLocationLabel.setLocation(curLeft, curTop);
		add(fileLocationLabel);
		curLeft += 160;
		
		JLabel localFileLabel = new JLabel("Local Directory: ");
		localFileLabel.setSize(labelWidth, 20);
		localFileLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		localFileLabel.setLocation(curLeft, curTop);
		add(localFileLabel);
		curLeft += 100;
		
		localFileButton = new JRadioButton("localFile");
		localFileButton.setSize(20, 20);
		localFileButton.setLocation(curLeft, curTop);
		localFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showFileUploadPanel("local");
			}
		});
		curLeft += 25;
		
		JLabel ftpFileLabel = new JLabel("FTP server: ");
		ftpFileLabel.setSize(labelWidth, 20);
		ftpFileLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		ftpFileLabel.setLocation(curLeft, curTop);
		add(ftpFileLabel);
		curLeft += 100;
		
		ftpFileButton = new JRadioButton("ftpFile");
		ftpFileButton.setSize(20, 20);
		ftpFileButton.setLocation(curLeft, curTop);
		ftpFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showFileUploadPanel("ftp");
			}
		});
		
		// Grouping makes the two radio buttons mutually exclusive, so selecting one clears the
		// other.
		saveLocation = new ButtonGroup();
		saveLocation.add(ftpFileButton);
		saveLocation.add(localFileButton);
	    
		ButtonGroup fileLocationGroup = new ButtonGroup();
		fileLocationGroup.add(localFileButton);
		fileLocationGroup.add(ftpFileButton);
	    
		add(localFileLabel);
		add(localFileButton);
	    
		add(ftpFileLabel);
		add(ftpFileButton);
		
		// Moves below the radio row, to 155 after the common rows, where the sub-panels go.
		curTop += 25;
	} 
	/**
	 * Shows one sub-panel and hides the other; a value other than "local" or "ftp" changes
	 * nothing.
	 */
	protected void showFileUploadPanel(String location) {
		if (location.equals("local")) {
			ftpDirectoryPanel.setVisibility(false);
			localDirectoryPanel.setVisibility(true);
		} else if (location.equals("ftp")) {
			localDirectoryPanel.setVisibility(false);
			ftpDirectoryPanel.setVisibility(true);
		}
	} 
}

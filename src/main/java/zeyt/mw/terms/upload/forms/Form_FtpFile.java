/*
 * Holds the FTP source fields of an upload module's settings and maps them to devInfo keys
 * prefixed by fieldName. The constructor only stores the field name, top offset and devInfo.
 * getPanel builds the controls and returns a hidden sub-panel placed at that offset. It must be
 * called before getValues, checkValues, writeValues, setVisibility or clear, because all of them
 * use the controls it creates. The parent toggles the sub-panel with setVisibility and loads it
 * with getValues. On save the parent either validates and writes it, or clears it and then writes
 * it so the stored FTP keys are overwritten.
 */
package zeyt.mw.terms.upload.forms;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

/**
 * The parent adds the panel returned by getPanel, not this object, so this object's own JPanel
 * contents stay unused.
 */
public class Form_FtpFile extends JPanel{
	   private static final long serialVersionUID = -5222675009390614575L;
	   protected MWDeviceInfo devInfo = null;
	   protected String fieldName;
	   protected JTextField ftpUploadServer;
	   protected JTextField ftpUploadPort;
	   protected JTextField ftpUploadUser;
	   protected JPasswordField ftpUploadPassword;
	   protected JTextField ftpDirectory;
	   protected JTextField ftpFileName;
	   protected JTextField ftpTemp;
	   protected JCheckBox ftpPassive;
	   protected JPanel ftpFilePanel;
	   /**
	    * y offset of the sub-panel inside the parent, as given to the constructor.
	    */
	   protected int curTop;
	   
	   public Form_FtpFile(String field, int top, MWDeviceInfo _devInfo){
		   init(field, top, _devInfo);
	   }
	   
	   /**
	    * Only stores its arguments; no controls exist until getPanel runs.
	    */
	   protected void init(String field, int top, MWDeviceInfo _devInfo){
		   this.fieldName = field;
		   this.curTop = top;
		   this.devInfo = _devInfo;
	   }
	   
	   /**
	    * Each call builds a fresh set of controls and replaces the fields, so a second call would
	    * detach them from the panel already added to the parent.
	    */
	   public JPanel getPanel(){
		    // FTP file panel.
			int labelWidth = 140;
			
			int curTopLocal = 5;
			
			ftpFilePanel = new JPanel();
			// 350 by 290 leaves room for eight 25-pixel rows starting at y 5, with the last row at
			// 180.
			ftpFilePanel.setSize(350, 290);
			ftpFilePanel.setLocation(0, this.curTop);
			
			// ftp server
		    JLabel empUpdFtpServerLabel = new JLabel("Server: ");
			empUpdFtpServerLabel.setSize(labelWidth, 20);
			empUpdFtpServerLabel.setLocation(5, curTopLocal);
			ftpFilePanel.add(empUpdFtpServerLabel);
			
			this.ftpUploadServer = new JTextField();
			this.ftpUploadServer.setSize(200, 20);
			this.ftpUploadServer.setLocation(labelWidth, curTopLocal);
			ftpFilePanel.add(this.ftpUploadServer);
			curTopLocal += 25;
			
			// port
			JLabel empUpdFtpPortLabel = new JLabel("Port: ");
			empUpdFtpPortLabel.setSize(labelWidth, 20);
			empUpdFtpPortLabel.setLocation(5, curTopLocal);
			ftpFilePanel.add(empUpdFtpPortLabel);
			
			this.ftpUploadPort = new JTextField();
			this.ftpUploadPort.setSize(60, 20);
			this.ftpUploadPort.setLocation(labelWidth, curTopLocal);
			ftpFilePanel.add(this.ftpUploadPort);
			curTopLocal += 25;
			
			// user name
			JLabel empUpdFtpUserLabel = new JLabel("Username: ");
			empUpdFtpUserLabel.setSize(labelWidth, 20);
			empUpdFtpUserLabel.setLocation(5, curTopLocal);
			ftpFilePanel.add(empUpdFtpUserLabel);
			
			this.ftpUploadUser = new JTextField();
			this.ftpUploadUser.setSize(100, 20);
			this.ftpUploadUser.setLocation(labelWidth, curTopLocal);
			ftpFilePanel.add(this.ftpUploadUser);
			curTopLocal += 25;
			
			// password
			JLabel empUpdFtpPasswordLabel = new JLabel("Password: ");
			empUpdFtpPasswordLabel.setSize(labelWidth, 20);
			empUpdFtpPasswordLabel.setLocation(5, curTopLocal);
			ftpFilePanel.add(empUpdFtpPasswordLabel);
			
			this.ftpUploadPassword = new JPasswordField();
			this.ftpUploadPassword.setSize(100, 20);
			this.ftpUploadPassword.setLocation(labelWidth, curTopLocal);
			ftpFilePanel.add(this.ftpUploadPassword);
			curTopLocal += 25;
			
			// Directory
			JLabel empUpdFtpDirectoryLabel = new JLabel("Directory: ");
			empUpdFtpDirectoryLabel.setSize(labelWidth, 20);
			empUpdFtpDirectoryLabel.setLocation(5, curTopLocal);
			ftpFilePanel.add(empUpdFtpDirectoryLabel);
			
			this.ftpDirectory = new JTextField();
			this.ftpDirectory.setSize(200, 20);
			this.ftpDirectory.setLocation(labelWidth, curTopLocal);
			ftpFilePanel.add(this.ftpDirectory);
			curTopLocal += 25;
			
			// File name
			JLabel empUpdFtpFileNameLabel = new JLabel("File Name: ");
			empUpdFtpFileNameLabel.setSize(labelWidth, 20);
			empUpdFtpFileNameLabel.setLocation(5, curTopLocal);
			ftpFilePanel.add(empUpdFtpFileNameLabel);
			
			this.ftpFileName = new JTextField();
			this.ftpFileName.setSize(200, 20);
			this.ftpFileName.setLocation(labelWidth, curTopLocal);
			ftpFilePanel.add(this.ftpFileName);
			curTopLocal += 25;
			
			// Local temp directory
		    JLabel empUpdFtpTemp = new JLabel("Local Temp Directory: ");
			empUpdFtpTemp.setSize(labelWidth, 20);
			empUpdFtpTemp.setLocation(5, curTopLocal);
			ftpFilePanel.add(empUpdFtpTemp);
			
			this.ftpTemp = new JTextField();
			this.ftpTemp.setSize(200, 20);
			this.ftpTemp.setLocation(labelWidth, curTopLocal);
			ftpFilePanel.add(this.ftpTemp);
			curTopLocal += 25;
			
			// passive mode
			JLabel empUpdFtpPassive = new JLabel("Passive Mode: ");
			empUpdFtpPassive.setSize(labelWidth, 20);
			empUpdFtpPassive.setLocation(5, curTopLocal);
			ftpFilePanel.add(empUpdFtpPassive);
			
			this.ftpPassive = new JCheckBox();
			this.ftpPassive.setSize(20, 20);
			this.ftpPassive.setLocation(labelWidth, curTopLocal);
			ftpFilePanel.add(this.ftpPassive);
			curTopLocal += 25;
					
			// Setting the null layout after adding still works: no manager has laid the children
			// out yet, so they keep the sizes and positions set above.
			ftpFilePanel.setLayout(null);
			// Starts hidden; the parent shows it through setVisibility.
			ftpFilePanel.setVisible(false);
			return ftpFilePanel;
	   }
	   
	   /**
	    * Missing keys load as empty text. Passive defaults to checked, which matches the state
	    * that clear restores.
	    */
	   public void getValues(){
		    this.ftpUploadServer.setText(devInfo.getValue(this.fieldName + "_FTP_SERVER", ""));
		    this.ftpUploadPort.setText(devInfo.getValue(this.fieldName + "_FTP_PORT", ""));
		    this.ftpUploadUser.setText(devInfo.getValue(this.fieldName + "_FTP_USER", ""));
		    this.ftpUploadPassword.setText(devInfo.getValue(this.fieldName + "_FTP_PASSWORD", ""));
		    this.ftpFileName.setText(devInfo.getValue(this.fieldName + "_FTP_FILE_NAME", ""));
		    this.ftpDirectory.setText(devInfo.getValue(this.fieldName + "_FTP_DIRECTORY", ""));
			this.ftpTemp.setText(devInfo.getValue(this.fieldName + "_FILE_TEMP", ""));
			this.ftpPassive.setSelected(devInfo.getValue(this.fieldName + "_FTP_PASSIVE", true));
	   }
	   
	   /**
	    * Requires server, user, password, file name and local temp directory to be non-blank;
	    * port, directory and passive are not checked. Each tested field turns yellow or is reset
	    * to white, and all checks run before the result is returned.
	    */
	   public boolean checkValues(){
		   boolean ok = true;
		   if (MWUtils.isBlank(this.ftpUploadServer.getText()))
			{
				ok = false;
				this.ftpUploadServer.setBackground(Color.YELLOW);
			}
			else
				this.ftpUploadServer.setBackground(Color.WHITE);
			if (MWUtils.isBlank(this.ftpUploadUser.getText()))
			{
				ok = false;
				this.ftpUploadUser.setBackground(Color.YELLOW);
			}
			else
				this.ftpUploadUser.setBackground(Color.WHITE);
			// getPassword returns a char array, which is turned into a String for the blank test.
			if (MWUtils.isBlank(new String(this.ftpUploadPassword.getPassword())))
			{
				ok = false;
				this.ftpUploadPassword.setBackground(Color.YELLOW);
			}
			else
				this.ftpUploadPassword.setBackground(Color.WHITE);
			if (MWUtils.isBlank(this.ftpFileName.getText()))
			{
				ok = false;
				this.ftpFileName.setBackground(Color.YELLOW);
			}
			else
				this.ftpFileName.setBackground(Color.WHITE);
			if (MWUtils.isBlank(this.ftpTemp.getText()))
			{
				ok = false;
				this.ftpTemp.setBackground(Color.YELLOW);
			}
			else
				this.ftpTemp.setBackground(Color.WHITE);
		   return ok;
	   }
	   
	   /**
	    * Writes every key, whether or not it was validated. Passive is stored as "1" or "0", while
	    * getValues reads it back through the boolean getValue.
	    */
	   public void writeValues(){
	    devInfo.setValue(this.fieldName + "_FTP_SERVER", this.ftpUploadServer.getText());
	    devInfo.setValue(this.fieldName + "_FTP_PORT", this.ftpUploadPort.getText());
	    devInfo.setValue(this.fieldName + "_FTP_USER", this.ftpUploadUser.getText());
	    devInfo.setValue(this.fieldName + "_FTP_PASSWORD", new String(this.ftpUploadPassword.getPassword()));
	    devInfo.setValue(this.fieldName + "_FTP_FILE_NAME", this.ftpFileName.getText());
	    devInfo.setValue(this.fieldName + "_FTP_DIRECTORY", this.ftpDirectory.getText());
	    devInfo.setValue(this.fieldName + "_FILE_TEMP", this.ftpTemp.getText());
	    devInfo.setValue(this.fieldName + "_FTP_PASSIVE", this.ftpPassive.isSelected() ? "1" : "0");
	   }
	   
	   /**
	    * Requires getPanel to have run, since ftpFilePanel is created there.
	    */
	   public void setVisibility(boolean visible){
		   ftpFilePanel.setVisible(visible);
	   }
	   
	   /**
	    * Restores the empty state: blank text and passive checked. The parent calls writeValues
	    * after this when the local source is chosen, which overwrites the stored FTP keys.
	    */
	   public void clear(){
		    this.ftpUploadServer.setText("");
		    this.ftpUploadPort.setText("");
		    this.ftpUploadUser.setText("");
		    this.ftpUploadPassword.setText("");
		    this.ftpFileName.setText("");
		    this.ftpDirectory.setText("");
			this.ftpTemp.setText("");
			this.ftpPassive.setSelected(true);
	   }
}

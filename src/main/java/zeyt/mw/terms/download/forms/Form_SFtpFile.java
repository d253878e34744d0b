/*
 * Builds a fixed-layout Swing panel of labelled fields for an SFTP end point (server, port,
 * username, password and directory). It moves those values between the fields and an MWDeviceInfo
 * store, using keys made from the field name plus a suffix. getPanel builds a separate JPanel
 * rather than filling this object, and it is where every text field is created. So getPanel must
 * run before getValues, checkValues, writeValues, setVisibility or clear, which would otherwise
 * reach null fields.
 */
package zeyt.mw.terms.download.forms;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class Form_SFtpFile extends JPanel {
	protected MWDeviceInfo devInfo;
	/**
	 * Key prefix for every stored setting; for example a field name of EXPORT gives the key
	 * EXPORT_SFTP_SERVER.
	 */
	protected String fieldName;
	
	protected JTextField sftpUploadServer;
	protected JTextField sftpUploadUser;
	protected JPasswordField sftpUploadPassword;
	protected JTextField sftpDirectory;
	protected JTextField sftpPort;
	
	protected JPanel sftpFilePanel;
	
	protected int curTop;	// Current top in form
	
	public Form_SFtpFile(String field, int top, MWDeviceInfo _devInfo) {
		init(field, top, _devInfo);
	}
	
	protected void init(String field, int top, MWDeviceInfo _devInfo) {
		fieldName = field;
		curTop = top;
		devInfo = _devInfo;
	}
	
	/****************************************
	 * Method to retrieve the panel containing the SFTP end point layout
	 *
	 * @return				the panel containing the SFTP end point layout
	 ****************************************/	
	public JPanel getPanel() {		
		final int labelWidth = 140;
		
		// Rows step down 25 pixels from 5, giving y = 5, 30, 55, 80 and 105 for server, port,
		// username, password and directory; the last row ends at 125, inside the 180-pixel height.
		int currTop = 5;
		sftpFilePanel = new JPanel();
		sftpFilePanel.setSize(350, 180);
		// The whole panel is placed at curTop in its parent, while the rows inside it are placed
		// by the local currTop.
		sftpFilePanel.setLocation(0, curTop);

		JLabel empUpdSFtpServerLabel = new JLabel("Server:");
		empUpdSFtpServerLabel.setSize(labelWidth, 20);
		empUpdSFtpServerLabel.setLocation(5, currTop);
		sftpFilePanel.add(empUpdSFtpServerLabel);	
		
		sftpUploadServer = new JTextField();
		sftpUploadServer.setSize(200, 20);
		// Every input starts at x = labelWidth (140), so a 200-wide field ends at 340, inside the
		// 350-wide panel.
		sftpUploadServer.setLocation(labelWidth, currTop);
		sftpFilePanel.add(sftpUploadServer);
		currTop += 25;	
	
		JLabel empUpdSFtpPortLabel = new JLabel("Port:");
		empUpdSFtpPortLabel.setSize(labelWidth, 20);
		empUpdSFtpPortLabel.setLocation(5, currTop);
		sftpFilePanel.add(empUpdSFtpPortLabel);		
		
		sftpPort = new JTextField();
		sftpPort.setSize(60, 20);
		sftpPort.setLocation(labelWidth, currTop);
		sftpFilePanel.add(sftpPort);

		currTop += 25;			

		JLabel empUpdSFtpUserLabel = new JLabel("Username:");
		empUpdSFtpUserLabel.setSize(labelWidth, 20);
		empUpdSFtpUserLabel.setLocation(5, currTop);
		sftpFilePanel.add(empUpdSFtpUserLabel);		
		
		sftpUploadUser = new JTextField();
		sftpUploadUser.setSize(200, 20);
		sftpUploadUser.setLocation(labelWidth, currTop);
		sftpFilePanel.add(sftpUploadUser);
		currTop += 25;	
	
		JLabel empUpdSFtpPasswordLabel = new JLabel("Password:");
		empUpdSFtpPasswordLabel.setSize(labelWidth, 20);
		empUpdSFtpPasswordLabel.setLocation(5, currTop);
		sftpFilePanel.add(empUpdSFtpPasswordLabel);	
		
		sftpUploadPassword = new JPasswordField();
		sftpUploadPassword.setSize(200, 20);
		sftpUploadPassword.setLocation(labelWidth, currTop);
		sftpFilePanel.add(sftpUploadPassword);
		currTop += 25;	
	
		
		
		JLabel empUpdSFtpDirectoryLabel = new JLabel("Directory:");
		empUpdSFtpDirectoryLabel.setSize(labelWidth, 20);
		empUpdSFtpDirectoryLabel.setLocation(5, currTop);
		sftpFilePanel.add(empUpdSFtpDirectoryLabel);		
		
		sftpDirectory = new JTextField();
		sftpDirectory.setSize(200, 20);
		sftpDirectory.setLocation(labelWidth, currTop);
		sftpFilePanel.add(sftpDirectory);
		currTop += 25;

		// With a null layout the sizes and locations set above are used as given; a layout manager
		// would recompute them.
		sftpFilePanel.setLayout(null);
		// The panel starts hidden until setVisibility shows it.
		sftpFilePanel.setVisible(false);
			
		return sftpFilePanel;
	}

	/****************************************
	 * Method to read the SFTP end point values from the device info
	 *
	 ****************************************/	
	public void getValues() {
		sftpUploadServer.setText(devInfo.getValue(fieldName + "_SFTP_SERVER", ""));
		sftpUploadUser.setText(devInfo.getValue(fieldName + "_SFTP_USER", ""));
		sftpUploadPassword.setText(devInfo.getValue(fieldName + "_SFTP_PASSWORD", ""));
		sftpDirectory.setText(devInfo.getValue(fieldName + "_SFTP_DIRECTORY", ""));
		// Port falls back to 22 when nothing is stored, and concatenation with an empty string
		// turns the result into text.
		sftpPort.setText(devInfo.getValue(fieldName + "_SFTP_PORT", 22) + "");
	}
	
	/****************************************
	 * Method to check the SFTP end point values and highlight any issues
	 ****************************************/	
	public boolean checkValues() {
		// All three required fields are tested even after one fails, so every empty one turns
		// yellow in a single pass. A filled field is reset to white, which clears an earlier
		// highlight. Directory and port are not tested.
		boolean ok = true;
		
		if (MWUtils.isBlank(sftpUploadServer.getText())) {
			ok = false;
			sftpUploadServer.setBackground(Color.YELLOW);						
		} else {
			sftpUploadServer.setBackground(Color.WHITE);
		}
		if (MWUtils.isBlank(sftpUploadUser.getText())) {
			ok = false;
			sftpUploadUser.setBackground(Color.YELLOW);						
		} else {
			sftpUploadUser.setBackground(Color.WHITE);
		}
		// The password field returns a char array, which is turned into a String for the blank
		// test.
		if (MWUtils.isBlank(new String(sftpUploadPassword.getPassword()))) {
			ok = false;
			sftpUploadPassword.setBackground(Color.YELLOW);						
		} else {
			sftpUploadPassword.setBackground(Color.WHITE);
		}

		return ok;
	}

	/****************************************
	 * Method to update the terminal configuration with the SFTP end point values in the form
	 *
	 ****************************************/	
	public void writeValues() {
		devInfo.setValue(fieldName + "_SFTP_SERVER", sftpUploadServer.getText());
		devInfo.setValue(fieldName + "_SFTP_USER", sftpUploadUser.getText());
		devInfo.setValue(fieldName + "_SFTP_PASSWORD", new String(sftpUploadPassword.getPassword()));
		devInfo.setValue(fieldName + "_SFTP_DIRECTORY", sftpDirectory.getText());
		// Port is stored as the raw field text, not as a number.
		devInfo.setValue(fieldName + "_SFTP_PORT", sftpPort.getText());
	}

	/****************************************
	 * Method to set the visibility of the form
	 *
	 * @param visible 		true if visible, otherwise false
	 ****************************************/	
	public void setVisibility(boolean visible) {
		sftpFilePanel.setVisible(visible);
	}

	/****************************************
	 * Method to clear the form elements
	 ****************************************/	
	public void clear() {
		sftpUploadServer.setText("");
		sftpUploadUser.setText("");
		sftpUploadPassword.setText("");
		sftpDirectory.setText("");
		// Port is emptied too, so calling writeValues after clear stores an empty port string.
		sftpPort.setText("");
	}
}

/*
 * Swing panel for editing FTP connection settings stored in devInfo under keys built from
 * fieldName, such as fieldName + "_FTP_SERVER"; with "PAYROLLDOWNLOAD" these are the keys
 * PayrollFile reads. getPanel must run first because it creates the text fields. getValues then
 * loads the stored settings into them, checkValues marks required blanks and writeValues stores
 * the text back. The panel starts hidden until setVisibility(true).
 */
package zeyt.mw.terms.download.forms;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class Form_FtpFile
extends JPanel
{
	protected MWDeviceInfo devInfo;
	protected String fieldName;

	protected JTextField ftpUploadServer;
	protected JTextField ftpUploadPort;
	protected JTextField ftpUploadUser;
	protected JPasswordField ftpUploadPassword;
	protected JTextField ftpDirectory;

	protected JPanel ftpFilePanel;

	/**
	 * Vertical offset of this panel inside its parent.
	 */
	protected int curTop;

	public Form_FtpFile(String field, int top, MWDeviceInfo _devInfo)
	{
		init(field, top, _devInfo);
	}

	protected void init(String field, int top, MWDeviceInfo _devInfo)
	{
		fieldName = field;
		curTop = top;
		devInfo = _devInfo;
	}

	/**
	 * Each call builds new components and replaces the field references. Rows sit 25 px apart,
	 * with labels at x 5 and fields at x 140.
	 */
	public JPanel getPanel()
	{
		int labelWidth = 140;
		int curTopLocal = 5;

		ftpFilePanel = new JPanel();
		ftpFilePanel.setSize(350, 180);
		ftpFilePanel.setLocation(0, curTop);

		JLabel empUpdFtpServerLabel = new JLabel("Server: ");
		empUpdFtpServerLabel.setSize(labelWidth, 20);
		empUpdFtpServerLabel.setLocation(5, curTopLocal);
		ftpFilePanel.add(empUpdFtpServerLabel);

		ftpUploadServer = new JTextField();
		ftpUploadServer.setSize(200, 20);
		ftpUploadServer.setLocation(labelWidth, curTopLocal);
		ftpFilePanel.add(ftpUploadServer);
		curTopLocal += 25;

		JLabel empUpdFtpPortLabel = new JLabel("Port: ");
		empUpdFtpPortLabel.setSize(labelWidth, 20);
		empUpdFtpPortLabel.setLocation(5, curTopLocal);
		ftpFilePanel.add(empUpdFtpPortLabel);

		ftpUploadPort = new JTextField();
		ftpUploadPort.setSize(60, 20);
		ftpUploadPort.setLocation(labelWidth, curTopLocal);
		ftpFilePanel.add(ftpUploadPort);
		curTopLocal += 25;

		JLabel empUpdFtpUserLabel = new JLabel("Username: ");
		empUpdFtpUserLabel.setSize(labelWidth, 20);
		empUpdFtpUserLabel.setLocation(5, curTopLocal);
		ftpFilePanel.add(empUpdFtpUserLabel);

		ftpUploadUser = new JTextField();
		ftpUploadUser.setSize(200, 20);
		ftpUploadUser.setLocation(labelWidth, curTopLocal);
		ftpFilePanel.add(ftpUploadUser);
		curTopLocal += 25;

		JLabel empUpdFtpPasswordLabel = new JLabel("Password: ");
		empUpdFtpPasswordLabel.setSize(labelWidth, 20);
		empUpdFtpPasswordLabel.setLocation(5, curTopLocal);
		ftpFilePanel.add(empUpdFtpPasswordLabel);

		ftpUploadPassword = new JPasswordField();
		ftpUploadPassword.setSize(200, 20);
		ftpUploadPassword.setLocation(labelWidth, curTopLocal);
		ftpFilePanel.add(ftpUploadPassword);
		curTopLocal += 25;

		JLabel empUpdFtpDirectoryLabel = new JLabel("Directory: ");
		empUpdFtpDirectoryLabel.setSize(labelWidth, 20);
		empUpdFtpDirectoryLabel.setLocation(5, curTopLocal);
		ftpFilePanel.add(empUpdFtpDirectoryLabel);

		ftpDirectory = new JTextField();
		ftpDirectory.setSize(200, 20);
		ftpDirectory.setLocation(labelWidth, curTopLocal);
		ftpFilePanel.add(ftpDirectory);
		curTopLocal += 25;
		curTopLocal += 25;

		// With no layout manager the sizes and locations set above are used as given.
		ftpFilePanel.setLayout(null);
		ftpFilePanel.setVisible(false);

		return ftpFilePanel;
	}
	
	/**
	 * A missing port shows "21".
	 */
	public void getValues()
	{
		ftpUploadServer.setText(
			devInfo.getValue(fieldName + "_FTP_SERVER", ""));
		ftpUploadPort.setText(
			devInfo.getValue(fieldName + "_FTP_PORT", "21"));
		ftpUploadUser.setText(
			devInfo.getValue(fieldName + "_FTP_USER", ""));
		ftpUploadPassword.setText(
			devInfo.getValue(fieldName + "_FTP_PASSWORD", ""));
		ftpDirectory.setText(
			devInfo.getValue(fieldName + "_FTP_DIRECTORY", ""));
	}
				
	/**
	 * Server, user and password are required, while port and directory are not checked. Every
	 * field is tested even after one fails, so all blanks turn yellow at once and corrected ones
	 * return to white.
	 */
	public boolean checkValues()
	{
		boolean ok = true;
		
		if (MWUtils.isBlank(ftpUploadServer.getText()))
		{
			ok = false;
			ftpUploadServer.setBackground(Color.YELLOW);
		}
		else
		{
			ftpUploadServer.setBackground(Color.WHITE);
		}

		if (MWUtils.isBlank(ftpUploadUser.getText()))
		{
			ok = false;
			ftpUploadUser.setBackground(Color.YELLOW);
		}
		else
		{
			ftpUploadUser.setBackground(Color.WHITE);
		}

		if (MWUtils.isBlank(new String(ftpUploadPassword.getPassword())))
		{
			ok = false;
			ftpUploadPassword.setBackground(Color.YELLOW);
		}
		else
		{
			ftpUploadPassword.setBackground(Color.WHITE);
		}
		
		return ok;
	}
	
	/**
	 * Text is stored as typed, with the port kept as a string and no validation here.
	 */
	public void writeValues()
	{
		devInfo.setValue(fieldName + "_FTP_SERVER",
									ftpUploadServer.getText());
		devInfo.setValue(fieldName + "_FTP_PORT",
									ftpUploadPort.getText());
		devInfo.setValue(fieldName + "_FTP_USER",
									ftpUploadUser.getText());
		devInfo.setValue(fieldName + "_FTP_PASSWORD",
									new String(ftpUploadPassword.getPassword()));
		devInfo.setValue(fieldName + "_FTP_DIRECTORY",
									ftpDirectory.getText());
	}
	
	public void setVisibility(boolean visible)
	{
		ftpFilePanel.setVisible(visible);
	}

	/**
	 * Clears only the fields; backgrounds and stored settings are unchanged.
	 */
	public void clear()
	{
		ftpUploadServer.setText("");
		ftpUploadPort.setText("");
		ftpUploadUser.setText("");
		ftpUploadPassword.setText("");
		ftpDirectory.setText("");
	}

}

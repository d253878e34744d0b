/*
 * Shows a modal, fixed-size panel of buttons, each sending one command string such as SYNC_TIME or
 * DELETE_USER to the chosen device through HandPunchMW.sendMessage. Most handlers ignore the
 * result. Get Status and Query Users read the result back and open GUI_ResultMessages or GUI_Users
 * to show it. Some handlers close the dialog after sending, while the rest leave it open for
 * further commands. The constructor builds the panel first and only then fills the read-only name
 * field that createMainPanel creates.
 */
package zeyt.mw.terms.zksoftware;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.GUI;
import zeyt.mw.GUI_ResultMessages;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

/**
 * ZK clock functionality window.
 */
public class GUI_ZK_Func extends JDialog {



	private static final long serialVersionUID = 1929185372800651503L;

	/**
	 * The target of every command sent from this dialog; it is also passed on to GUI_Users.
	 */
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected JPanel mainPanel;

	public GUI_ZK_Func (Frame parent,
			HandPunchMW _hpMW,
			MWDeviceInfo _devInfo)  {

		super(parent, "ZK Clock Functionality", true);
		devInfo = _devInfo;
		hpMW = _hpMW;

		// With a null layout, every child is positioned by absolute coordinates.
		mainPanel = new JPanel(null); 

		int nWidth = 400;
		int nHeight = 470;

		// add mainPanel
		mainPanel.setSize(nWidth, nHeight);
		getContentPane().add(mainPanel);

		// This must run before the name is filled in, because nameTextBox stays null until
		// createMainPanel creates it.
		createMainPanel();

		addWindowListener( new CloseWindowListener() );
		setSize(nWidth, nHeight);

		// populate GUI with current data
		nameTextBox.setText(devInfo.getName());
		// The name is display-only; no handler here reads it back.
		nameTextBox.setEditable(false);

		setResizable(false);

	}

	protected JTextField nameTextBox;

	/**
	 * The width of every full-width button, centered in the 360 px box at x = (360 - 300) / 2 =
	 * 30.
	 */
	int buttonWidth = 300;

	/**
	 * Created by a field initializer, which runs before the constructor body calls
	 * createMainPanel.
	 */
	JPanel settingsBorderBox = new JPanel(null);  

	/**
	 * Stacks the rows down the box: the name at y 16, Sync Time 45 px lower at 61, then 25 px per
	 * row, with a 50 px gap putting Clear All Users at 361. It returns 386, one row lower, which
	 * the constructor ignores.
	 */
	protected int createMainPanel() {

		settingsBorderBox.setBorder(
				new CompoundBorder(new TitledBorder(null, "Functionality",
						TitledBorder.LEFT, TitledBorder.TOP),
						new EmptyBorder(5, 5, 5, 5)));
		settingsBorderBox.setSize(360, 405);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);

		int curTop = 16;
		int labelWidth = 45;

		// Name 

		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);
		nameTextBox = new JTextField();
		nameTextBox.setSize(290, 20);
		nameTextBox.setLocation(labelWidth + 10, curTop);
		settingsBorderBox.add(nameTextBox);

		// Sync time

		curTop += 45;
		JButton jButtonSyncTime = new JButton("Sync Time");
		jButtonSyncTime.setBounds( (360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonSyncTime);
		jButtonSyncTime.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				// Sync Time, Ping, Trace Route and Remove Employee close the dialog after sending
				// and ignore the result.
				hpMW.sendMessage(devInfo, "SYNC_TIME", null);
				dispose();
			}
		}
		);
		// Ping

		curTop += 25;
		JButton jButtonPing = new JButton("Ping");
		jButtonPing.setBounds( (360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonPing);
		jButtonPing.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				hpMW.sendMessage(devInfo, "PING", null);
				dispose();
			}
		}
		);

		// Tracert

		curTop += 25;
		JButton jButtonTrace = new JButton("Trace Route");
		jButtonTrace.setBounds( (360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonTrace);
		jButtonTrace.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				hpMW.sendMessage(devInfo, "TRACERT", null);
				dispose();
			}
		}
		);

		// Get Status

		curTop += 25;
		JButton jButtonGetStatus = new JButton("Get Status");
		jButtonGetStatus.setBounds( (360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonGetStatus);
		jButtonGetStatus.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				// Only a List result is shown, after a device name row is inserted at index 0 of
				// that same list. Any other result, null included, shows an error box instead.
				Object ret = hpMW.sendMessage(devInfo, "GET_STATUS", null);
				if (ret != null && ret instanceof java.util.List) {

					java.util.List data = (java.util.List) ret;
					data.add(0, new String[] {"Name", devInfo.getName()});
					GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_ZK_Func.this, "ZK Clock Status", data, 150);
					GUI.centerDialog(infoBox);
					infoBox.show();

				} else {

					JOptionPane.showMessageDialog(GUI_ZK_Func.this, "Could not read ZK Clock.",
							"Error Reading ZK Clock", JOptionPane.ERROR_MESSAGE);

				}
			}
		}
		);

		// Restart

		curTop += 25;
		JButton jButtonRestart = new JButton("Restart");
		jButtonRestart.setBounds( (360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonRestart);
		jButtonRestart.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				// Restart, Update Settings, Backup Users, Refresh Data, Upload Employees and Clear
				// All Users keep the dialog open and ignore the result.
				hpMW.sendMessage(devInfo, "RESTART", null);
			}
		}
		);

		// Upload Settings

		curTop += 25;
		JButton jButtonUpdateSettings = new JButton("Update Settings");
		jButtonUpdateSettings.setBounds( (360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonUpdateSettings);
		jButtonUpdateSettings.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				hpMW.sendMessage(devInfo, "UPLOAD_SETTINGS", null);
			}
		}
		);



		// BACKUP_USERS

		curTop += 25;
		JButton jButtonBackupUsers = new JButton("Backup Users");
		jButtonBackupUsers.setBounds( (360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonBackupUsers);
		jButtonBackupUsers.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				hpMW.sendMessage(devInfo, "BACKUP_USERS", null);
			}
		}
		);



		// Query Users

		curTop += 25;
		JButton jButtonQueryUsers = new JButton("Query Users");
		jButtonQueryUsers.setBounds( (360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonQueryUsers);
		jButtonQueryUsers.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				// A non-List result still opens GUI_Users, but with an empty list, so it shows "No
				// Users".
				Object ret = hpMW.sendMessage(devInfo, "QUERY_USERS", null);
				if (ret != null && ret instanceof List) {

					java.util.List allUsers = (java.util.List) ret;
					GUI_Users infoBox = new GUI_Users(GUI_ZK_Func.this,
							"ZK Clock Users",
							hpMW,
							devInfo,
							allUsers, 150);
					GUI.centerDialog(infoBox);
					infoBox.show();

				} else {
					java.util.List allUsers = new ArrayList();
					GUI_Users infoBox = new GUI_Users(GUI_ZK_Func.this,
							"ZK Clock Users",
							hpMW,
							devInfo,
							allUsers, 150);
					GUI.centerDialog(infoBox);
					infoBox.show();
				}

			}
		}
		);

		// Refresh Data

		curTop += 25;
		JButton jButtonRefreshData = new JButton("Refresh Data");
		jButtonRefreshData.setBounds( (360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonRefreshData);
		jButtonRefreshData.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				hpMW.sendMessage(devInfo, "REFRESH_DATA", null);
			}
		}
		);

		// Delete Employee

		curTop += 25;
		JButton jButtonRemoveEmployee = new JButton("Remove Employee");
		// This button is 100 px narrower so the id field fits to its right: the field starts at x
		// = 30 + 200 + 5 = 235, is 95 px wide and ends at 330, inside the 360 px box.
		jButtonRemoveEmployee.setBounds( (360 - buttonWidth) / 2, curTop, buttonWidth - 100, 20);
		settingsBorderBox.add(jButtonRemoveEmployee);

		// Declared final so the anonymous listener below can read it.
		final JTextField jTextFieldUserId = new JTextField();
		jTextFieldUserId.setBounds( (360 - buttonWidth) / 2 + (buttonWidth - 100) + 5, curTop, 95, 20);
		settingsBorderBox.add(jTextFieldUserId);

		jButtonRemoveEmployee.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				// A blank id shows an error and returns without sending, leaving the dialog open
				// to retry.
				if (MWUtils.isBlank(jTextFieldUserId.getText())) {
					JOptionPane.showMessageDialog(GUI_ZK_Func.this, "Invalid Id.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The raw field text is passed as the command argument; no format check is made
				// here.
				hpMW.sendMessage(devInfo, "DELETE_USER", jTextFieldUserId.getText());
				dispose();
			}
		}
		);

		// Upload Employees

		curTop += 25;
		JButton jButtonUploadEmployees = new JButton("Upload Employees");
		jButtonUploadEmployees.setBounds( (360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonUploadEmployees);
		jButtonUploadEmployees.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				hpMW.sendMessage(devInfo, "UPLOAD_EMPLOYEES", null);

			}
		}
		);

		// Clear All Users

		curTop += 50;
		// The extra gap above this button and the red background set just after it separate it
		// from the other buttons.
		JButton jButtonClearAllUsers = new JButton("Clear All Users");
		jButtonClearAllUsers.setBounds( (360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonClearAllUsers);
		jButtonClearAllUsers.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				hpMW.sendMessage(devInfo, "CLEAR_ALL_USERS", null);

			}
		}
		);
		jButtonClearAllUsers.setBackground(Color.RED);

		curTop += 25;
		return curTop;
	}

	protected class CloseWindowListener extends WindowAdapter
	{
		/**
		 * Closing the window only disposes the dialog; nothing is sent.
		 */
		public void windowClosing( WindowEvent evt )
		{
			dispose();
		}
	}
}

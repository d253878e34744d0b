/*
 * Shows a modal, fixed-size table of device user records, one row per record in their natural sort
 * order, where each row's password and security level can be edited. addInfo builds a row and
 * registers its password field and security combo box in two maps keyed by the badge id as a
 * string. The Save handler reads the controls back through that same key. Each changed value is
 * sent to the middleware as a ZK_HERE_IS_ACCOUNT_INFO message and copied into the matching local
 * account when one exists; that account is then saved and uploaded to every device of this
 * dialog's device type.
 */
package zeyt.mw.terms.zksoftware;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;

public class GUI_Users extends JDialog {

	/**
	 * Records supplied by the caller. Every element must be a UserRecord that Collections.sort can
	 * order, and the caller's list is sorted in place.
	 */
	protected List myData;
	/**
	 * Maps a badge id string to that row's password JTextField. A duplicate badge id replaces the
	 * earlier row's entry, so both records are then saved from the later row's controls.
	 */
	protected Map passwordBoxes = new HashMap();
	/**
	 * Maps a badge id string to that row's security JComboBox of Permission items, filled
	 * alongside passwordBoxes.
	 */
	protected Map permBoxes = new HashMap();
	protected int labelWidth = 45;
	
	/**
	 * The device this dialog was opened for; only its type is used, to choose which devices
	 * receive UPLOAD_EMPLOYEE.
	 */
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	
	protected JPanel mainPanel; 

	public GUI_Users (Dialog parent,
			String title,
			HandPunchMW _hpMW,
			MWDeviceInfo _devInfo,
			List data,
			int lWidth) {

		super(parent, title, true);
		myData = data;
		labelWidth = lWidth;
		devInfo = _devInfo;
		hpMW = _hpMW;

		// With a null layout, every child is placed by absolute setSize/setLocation or setBounds.
		mainPanel = new JPanel(null); 

		int nWidth = 580;
		int nHeight = 355;

		// add mainPanel
		mainPanel.setSize(580, 200 + nHeight);
		getContentPane().add(mainPanel);

		createMainPanel(nHeight);

		addWindowListener( new CloseWindowListener() );
		setSize(nWidth, nHeight + 40);
		setResizable(false);
	}

	protected void createMainPanel(int height) {


		JPanel settingsBorderBoxBorder = new JPanel(null);  
		settingsBorderBoxBorder.setBorder(
				new CompoundBorder(new TitledBorder(null, "Information",
						TitledBorder.LEFT, TitledBorder.TOP),
						new EmptyBorder(5, 5, 5, 5)));
		settingsBorderBoxBorder.setSize(550, height - 60);
		settingsBorderBoxBorder.setLocation(10, 10);
		mainPanel.add(settingsBorderBoxBorder);

		JPanel settingsBorderBox = new JPanel(null);  
		settingsBorderBox.setSize(530, height - 90);
		settingsBorderBox.setLocation(0, 0);
		settingsBorderBox.setLayout(null);
		// The preferred height grows by 25 px per row, plus one header row. For example, 10
		// records give 20 + 25 * 11 = 295, which is taller than the 265 px visible at height 355,
		// so the scroll pane shows a scrollbar.
		settingsBorderBox.setPreferredSize(new Dimension(330, 20 + 25 * (myData.size() + 1)));

		JScrollPane scrollBox = new JScrollPane(settingsBorderBox);              
		settingsBorderBoxBorder.add(scrollBox);    
		scrollBox.setSize(530, height - 90);

		scrollBox.setLocation(10, 20);

		int curTop = 0;

		
		// Badge

		JLabel lblBadge = new JLabel("Badge");
		lblBadge.setSize(80, 20);
		lblBadge.setLocation(10, curTop);
		settingsBorderBox.add(lblBadge);

		// Card #

		JLabel lblCard = new JLabel("Card #");
		lblCard.setSize(80, 20);
		lblCard.setLocation(80, curTop);
		settingsBorderBox.add(lblCard);

		// name

		JLabel lblName = new JLabel("Name");
		lblName.setSize(70, 20);
		lblName.setLocation(160, curTop);
		settingsBorderBox.add(lblName);

		// Password

		JLabel lblPass = new JLabel("Password");
		lblPass.setSize(80, 20);
		lblPass.setLocation(230, curTop);
		settingsBorderBox.add(lblPass);

		// Permission

		JLabel lblPerm = new JLabel("Security");
		lblPerm.setSize(50, 20);
		lblPerm.setLocation(320, curTop);
		settingsBorderBox.add(lblPerm);



		// Rows start 25 px below the header and advance 25 px each, matching the preferred height
		// set above.
		if (myData.size() > 0) {
			curTop += 25;

			// loop through all the user records
			Collections.sort(myData);
			// Because the list was sorted before this loop, the Save handler walks the records in
			// the same order, since it iterates the same list.
			for (int i = 0; i < myData.size(); i++) {
				UserRecord ur = (UserRecord)  myData.get(i);
				addInfo(settingsBorderBox, ur, curTop);
				curTop += 25;
			}

		} else {
			
			JLabel lblNoUsers = new JLabel("No Users");
			lblNoUsers.setSize(180, 20);
			// With no records, only this label is shown; Save then has nothing to send and simply
			// closes the dialog.
			lblNoUsers.setLocation(180, curTop + 80);
			settingsBorderBox.add(lblNoUsers);
			
		}



		// Save button

		int buttonWidth = 85;
		
		JButton jButtonSave = new JButton("Save");
		// The button is centered in 460 px, not the full 580: (460 - 85) / 2 = 187. It sits at y =
		// 355 - 30 = 325.
		jButtonSave.setBounds( (460 - buttonWidth) / 2, height - 30, buttonWidth, 25);
		mainPanel.add(jButtonSave);
		jButtonSave.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				for (int i = 0; i < myData.size(); i++) {
					UserRecord ur = (UserRecord)  myData.get(i);

					// When no account is found, the device messages still go out, but the local
					// update, save and upload are skipped.
					Account account = hpMW.getAccounts().findAccountByBadgeId("" + ur.getBadgeId());

					JTextField txtPass = (JTextField) passwordBoxes.get("" + ur.getBadgeId());
					
					boolean bDoUpload = false;
					// The field text is compared with the record's password through
					// MWUtils.equals; a difference sends Op 7 carrying the new password.
					if (!MWUtils.equals(txtPass.getText(), ur.getPassword())) {
						Message message = new Message(hpMW, "ZK_HERE_IS_ACCOUNT_INFO");
						message.addValue("BadgeId", "" + ur.getBadgeId());
						message.addValue("Password", txtPass.getText());
						message.addValue("Op", "7");
						hpMW.sendMessage(message);

						if (account != null) {
							bDoUpload  = true;
							account.addValue("ZKPassword", txtPass.getText());
						}
					}

					
					JComboBox cmbPerm = (JComboBox) permBoxes.get("" + ur.getBadgeId());
					Permission perm = (Permission) cmbPerm.getSelectedItem();
					// A security change sends Op 10000 carrying both the current password text and
					// the new authority. If the password also changed, two messages go out for
					// this badge, the password message first.
					if (perm.getPermission() != ur.getSecurityLevel()) {

						if (account != null) {
							bDoUpload  = true;
							account.addValue("ZKAuthority",  "" + perm.getPermission());
						}
						
						Message message = new Message(hpMW, "ZK_HERE_IS_ACCOUNT_INFO");
						message.addValue("BadgeId", "" + ur.getBadgeId());
						message.addValue("Password", txtPass.getText());
						message.addValue("Authority", "" + perm.getPermission());
						message.addValue("Op", "10000");
						hpMW.sendMessage(message);
					}

					// bDoUpload is set only when an account exists, so each changed record is
					// saved and pushed once, after both fields have been applied.
					if (bDoUpload && account != null) {

						// save account to disk
						account.saveToFile();
						
						List devInfos = hpMW.getDeviceInfos();

						if (devInfos != null) {
							// The loop walks a copy, so changes to the returned list while
							// messages are being sent cannot shift its indexes.
							devInfos = new ArrayList(devInfos);
						}

						// upload only to devices of the type of this dialog's device
						for (int j = 0; devInfos != null && j < devInfos.size(); j++) {
							MWDeviceInfo devInfo = (MWDeviceInfo) devInfos.get(j); 
							// This compares against the outer dialog's devInfo; the loop variable
							// of the same name shadows the field.
							if (devInfo.getType() == GUI_Users.this.devInfo.getType()) {
								hpMW.sendMessage(devInfo, "UPLOAD_EMPLOYEE", "" + ur.getBadgeId());
							}
						}
					}
				}
				// The dialog closes after every record is processed, whether or not anything
				// changed.
				dispose();
			}
		}
		);
	}

	/**
	 * Adds one row of labels and editors at y = curTop and registers the two editors under the
	 * record's badge id string.
	 */
	protected void addInfo(JPanel settingsBorderBox, UserRecord ur, int curTop) { 

		// Badge Id

		JLabel lblBadge = new JLabel("" + ur.getBadgeId());
		lblBadge.setSize(80, 20);
		lblBadge.setLocation(10, curTop);
		settingsBorderBox.add(lblBadge);

		// Card #

		JLabel lblCard = new JLabel("" + ur.getCardNum());
		lblCard.setSize(70, 20);
		lblCard.setLocation(80, curTop);
		settingsBorderBox.add(lblCard);

		// name

		JLabel lblName = new JLabel(ur.getName());
		lblName.setSize(70, 20);
		lblName.setLocation(160, curTop);
		settingsBorderBox.add(lblName);
		
		// Password
		
		JTextField txtPass = new JTextField(ur.getPassword());
		txtPass.setSize(80, 20);
		txtPass.setLocation(230, curTop);
		settingsBorderBox.add(txtPass);
		passwordBoxes.put("" + ur.getBadgeId(), txtPass);
		
		// Permission
		
		JComboBox cmbPerm = new JComboBox();
		// The standard levels 0, 1, 3 and 7 are offered, shown as NONE, ENROLLER, ADMIN and
		// SUPERVISOR.
		cmbPerm.addItem(new Permission(0));
		cmbPerm.addItem(new Permission(1)); 
		cmbPerm.addItem(new Permission(3));
		cmbPerm.addItem(new Permission(7));
		
		// Any other stored level, such as 5, is appended as an extra item shown as "5". This keeps
		// the current value selectable, so Save sees no change unless the user picks another
		// level.
		if (ur.getSecurityLevel() != 0 &&
				ur.getSecurityLevel() != 1 &&
				ur.getSecurityLevel() != 3 &&
				ur.getSecurityLevel() != 7) {
			cmbPerm.addItem(new Permission(ur.getSecurityLevel()));
		}
		// JComboBox.setSelectedItem matches by equals, so this new Permission selects the equal
		// item already in the list.
		cmbPerm.setSelectedItem(new Permission(ur.getSecurityLevel()));
		cmbPerm.setSize(150, 20);
		cmbPerm.setLocation(320, curTop);
		settingsBorderBox.add(cmbPerm);
		permBoxes.put("" + ur.getBadgeId(), cmbPerm);
	}

	class CloseWindowListener extends WindowAdapter
	{
		/**
		 * Closing the window discards any edits without sending anything.
		 */
		public void windowClosing( WindowEvent evt )
		{
			dispose();
		}
	}
	
	/**
	 * Wraps a numeric security level for the combo box. toString gives its label, and equals
	 * compares the level alone.
	 */
	public class Permission {
		
		protected int perm;
		
		public Permission(int perm) {
			this.perm = perm;
		}
		
		public String toString() {
			
			if (perm == 0) {
				 return "NONE";
				 
			} else if (perm == 1) {
				 return "ENROLLER";
				 
			} else if (perm == 3) {
				 return "ADMIN";
				 
			} else if (perm == 7) {
				 return "SUPERVISOR";
			}
			
			return "" + perm;
		}
		
		public int getPermission() { return perm; }
		
		public boolean equals(Object o) {
			
			if (o instanceof Permission &&
					perm == ((Permission)o).perm) {
				return true;
			}
			return false;
			
		}
	}
}

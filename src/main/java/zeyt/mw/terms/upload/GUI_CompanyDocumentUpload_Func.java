/*
 * Shows a modal dialog with the device's name, read-only, and a single button. Pressing the button
 * sends a "DO_UPLOAD" message for this device through HandPunchMW and closes the dialog. The
 * constructor builds the panel before it fills the name, because createMainPanel is what creates
 * the text field.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_CompanyDocumentUpload_Func extends JDialog {
	protected MWDeviceInfo	devInfo;
	protected HandPunchMW	hpMW	= null;
	protected JPanel		mainPanel;

	protected JTextField	nameTextBox;
		
	public GUI_CompanyDocumentUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, "Upload Company Documents Functionality", true);

		devInfo = _devInfo;
		hpMW = _hpMW;

		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 300);

		getContentPane().add(mainPanel);

		// Must run before nameTextBox.setText below, since the field is null until this call.
		createMainPanel();

		addWindowListener(new CloseWindowListener());
		setSize(400, 300);

		// SET VALUES
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);

		setResizable(false);
	}

	protected void createMainPanel() {
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Functionality", TitledBorder.LEFT,
				TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
		settingsBorderBox.setSize(360, 235);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);

		// NAME
		int curTop = 16;
		int labelWidth = 45;

		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);

		nameTextBox = new JTextField();
		nameTextBox.setSize(290, 20);
		nameTextBox.setLocation(labelWidth + 10, curTop);
		settingsBorderBox.add(nameTextBox);
		curTop = curTop + 45;

		int buttonWidth = 200;

		JButton doUpload = new JButton("Upload From Directory");
		// Centres the button in the 360 px box: (360 − 200) / 2 = 80.
		doUpload.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(doUpload);

		doUpload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The message carries no payload, and the dialog is disposed right after the call
				// returns.
				hpMW.sendMessage(devInfo, "DO_UPLOAD", null);
				dispose();
			}
		});
		
	}


	/**
	 * Closing the window disposes the dialog without sending anything.
	 */
	class CloseWindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent evt) {
			dispose();
		}
	}
}

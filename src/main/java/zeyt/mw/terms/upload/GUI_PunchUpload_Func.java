/*
 * Shows a modal dialog with the device's name, read-only, and a single Upload button. Pressing
 * Upload sends a "DO_LOAD" message for this device through the HandPunchMW instance, then disposes
 * the dialog. Closing the window also disposes it. All components use fixed pixel positions inside
 * a null-layout panel.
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

public class GUI_PunchUpload_Func extends JDialog {

	private static final long serialVersionUID = 6979926903173872444L;
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected JPanel mainPanel;
	protected JTextField nameTextBox;

	/**
	 * createMainPanel must run before the name field is filled in, because that call is what
	 * creates nameTextBox.
	 */
	public GUI_PunchUpload_Func(final Frame parent, final HandPunchMW _hpMW,
			final MWDeviceInfo _devInfo) {
		// The true flag makes the dialog modal, so its parent frame is blocked until the dialog is
		// disposed.
		super(parent, "Time Upload Functionality", true);
		devInfo = _devInfo;
		hpMW = _hpMW;

		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 300);

		this.getContentPane().add(mainPanel);

		createMainPanel();

		this.addWindowListener(new CloseWindowListener());
		this.setSize(400, 300);

		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);

		this.setResizable(false);
	}// ~

	protected void createMainPanel() {
		final JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null,
				"Functionality", TitledBorder.LEFT, TitledBorder.TOP),
				new EmptyBorder(5, 5, 5, 5)));
		settingsBorderBox.setSize(360, 235);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);

		int curTop = 16;
		final int labelWidth = 45;
		final JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);

		nameTextBox = new JTextField();
		nameTextBox.setSize(290, 20);
		nameTextBox.setLocation(labelWidth + 10, curTop);
		settingsBorderBox.add(nameTextBox);

		curTop += 45;

		final int buttonWidth = 200;
		JButton jButtonUpload = new JButton("Upload");
		// Centres the button in the 360-pixel-wide bordered box: (360 − 200) / 2 = 80.
		jButtonUpload.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth,
				20);
		settingsBorderBox.add(jButtonUpload);
		jButtonUpload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				// The message is sent before the dialog is disposed; devInfo names the target
				// device and the third argument is passed as null.
				hpMW.sendMessage(devInfo, "DO_LOAD", null);
				GUI_PunchUpload_Func.this.dispose();
			}
		});
	}// ~

	/**
	 * Disposes the dialog when the user closes its window, just as the Upload button does after
	 * sending.
	 */
	class CloseWindowListener extends WindowAdapter {
		@Override
		public void windowClosing(final WindowEvent evt) {
			GUI_PunchUpload_Func.this.dispose();
		}
	}// ~ CloseWindowListener

}// ~

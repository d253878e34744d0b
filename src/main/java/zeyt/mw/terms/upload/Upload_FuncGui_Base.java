/*
 * Shows a modal, fixed-size dialog with the device name read-only and an Upload button that asks
 * the middleware to send DO_LOAD to this device and then closes the dialog. The constructor builds
 * an absolutely positioned panel through createMainPanel, which must create nameTextBox before the
 * constructor fills it in, so a subclass overriding createMainPanel has to keep setting that
 * field.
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

public class Upload_FuncGui_Base extends JDialog {
	private static final long serialVersionUID = 5349152555611525668L;
	
	protected MWDeviceInfo devInfo = null;
	protected HandPunchMW hpMW = null;
	
	protected JPanel mainPanel;
	protected JTextField nameTextBox;
	
	
	public Upload_FuncGui_Base(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo, String title) {
		super(parent, title, true);
		
		this.devInfo = _devInfo;
		this.hpMW = _hpMW;
		
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 300);
		getContentPane().add(mainPanel);
		
		createMainPanel();
		
		addWindowListener(new CloseWindowListener());
		setSize(400, 300);
		
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		
		setResizable(false);
	}

	
	/**
	 * Null layouts mean every component is placed by explicit pixel bounds inside a 360 by 235
	 * titled box.
	 */
	protected void createMainPanel() {
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Functionality", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
		settingsBorderBox.setSize(360, 235);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);
		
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
		
		curTop += 45;
		
		int buttonWidth = 200;
		JButton jButtonUpload = new JButton("Upload");
		// Centers the button in the 360-pixel box: (360 - 200) / 2 = 80.
		jButtonUpload.setBounds(((360 - buttonWidth) / 2), curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonUpload);
		jButtonUpload.addActionListener (new ActionListener () {
				@Override
				public void actionPerformed(ActionEvent evt) {
					// Goes through the middleware rather than the device object, and passes null
					// data because the DO_LOAD handling does not read it.
					hpMW.sendMessage(devInfo, "DO_LOAD", null);
					dispose();
				} 
		} );
	}

	
	
	/**
	 * Disposes the dialog when it is closed from its window frame.
	 */
	class CloseWindowListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent evt) {
			dispose();
		}
	}
}

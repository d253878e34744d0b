/*
 * Modal dialog that shows the device's name read-only and offers one Upload button. Pressing it
 * sends a DO_LOAD message for this device through hpMW and then disposes the dialog; closing the
 * window disposes it without sending anything.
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

public class GUI_EmpUpload_Func extends JDialog {
	private static final long serialVersionUID = -8099780235853905480L;

	protected MWDeviceInfo devInfo;  
	protected HandPunchMW hpMW = null;
	protected JPanel mainPanel;

	protected JTextField nameTextBox;

	public GUI_EmpUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, "Employee Upload Functionality", true); 
		devInfo = _devInfo;
		hpMW = _hpMW;
		// Null layout, so every child keeps the size and location set on it.
		mainPanel = new JPanel(null); 
		mainPanel.setSize(400, 300);
		getContentPane().add(mainPanel);
		// Must run before the name is filled in below, because it creates nameTextBox.
		createMainPanel();
		addWindowListener(new CloseWindowListener());
		setSize(400, 300);
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		setResizable(false); 
	}
	protected void createMainPanel() {
		JPanel settingsBorderBox = new JPanel(null); 
		settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Functionality", TitledBorder.LEFT, TitledBorder.TOP), 
				new EmptyBorder(5, 5, 5, 5)));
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
		// Centers the button in the 360-pixel-wide bordered box: (360 - 200) / 2 = 80.
		jButtonUpload.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
		settingsBorderBox.add(jButtonUpload);
	    
		jButtonUpload.addActionListener(new ActionListener() {
	    	public void actionPerformed(ActionEvent evt) {
	    		// The message is sent first, with null as the third argument, and the dialog is
	    		// disposed after; the return of sendMessage is not used.
	    		hpMW.sendMessage(devInfo, "DO_LOAD", null);
	    		dispose();
	    	}
	    });
	}

	/**
	 * JDialog only hides on close by default; this listener disposes it instead.
	 */
	class CloseWindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent evt) {
			dispose();
		}
	}
}

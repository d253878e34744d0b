/*
 * Shows a modal, fixed-size dialog that displays the device's name read-only and offers an Upload
 * button, which sends a load message for that device through the middleware and then closes the
 * dialog. The constructor builds the panel before filling the name field, because createMainPanel
 * is what creates that field.
 */
package zeyt.mw.terms.webpunch;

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

public class GUI_PunchWebServer_Func extends JDialog{

	private static final long serialVersionUID = 6282275557380430594L;

	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	
	protected JPanel mainPanel;
	
	protected JTextField nameTextBox;
	
	public GUI_PunchWebServer_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo){
		super(parent, "Web Server Functions", true);
		
		this.devInfo = _devInfo;
		this.hpMW = _hpMW;
		
		// Main Panel
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 300);
		getContentPane().add(mainPanel);
		createMainPanel();

		addWindowListener(new CloseWindowListener());
		
		
		

		setSize(400, 300);
		
		// Must follow createMainPanel, which assigns nameTextBox; if called earlier, the field
		// would still be null.
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		
		setResizable(false);
		
		
	}
	protected void createMainPanel(){
		
		// SETTINGS Panel
		JPanel settingsBorderBox = new JPanel(null);		
		settingsBorderBox.setBorder(new CompoundBorder(
				new TitledBorder(null, "Functionality", TitledBorder.LEFT, TitledBorder.TOP),
				new EmptyBorder(5, 5, 5, 5)));
		
		settingsBorderBox.setSize(360, 235);
		settingsBorderBox.setLocation(10, 10);
		
		mainPanel.add(settingsBorderBox);

		
		// Add Settings
		int curTop = 16;
		int labelWidth = 45;
		int fieldWidth = 290;
		
			
		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);
		
		nameTextBox = new JTextField();
		nameTextBox.setSize(fieldWidth, 20);
		nameTextBox.setLocation(labelWidth+10, curTop);
		settingsBorderBox.add(nameTextBox);
		
		curTop += 45;
		
		int buttonWidth = 200;
		int buttonHeight = 20;

		// Upload: sends the "DO_LOAD" message to the device and closes the dialog.
		JButton jButtonUpload = new JButton("Upload");
		// (360 - 200) / 2 = 80 centres the 200-pixel button in the 360-pixel-wide bordered box.
		jButtonUpload.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, buttonHeight);
		settingsBorderBox.add(jButtonUpload);

		jButtonUpload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				hpMW.sendMessage(devInfo, "DO_LOAD", null);
				GUI_PunchWebServer_Func.this.dispose();
			}
		});

		
	}
	
	/**
	 * Disposes of the dialog when the window's close control is used, ending it the same way the
	 * Upload button does.
	 */
	class CloseWindowListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent evt) {
			GUI_PunchWebServer_Func.this.dispose();
		}
	}



}

/*
 * Shows a modal, fixed-size dialog for payroll download that displays one device's name read-only
 * and has one Download button. The button sends "DO_DOWNLOAD" for that device via HandPunchMW and
 * closes the dialog. Closing the window only disposes it, with no message sent.
 */
package zeyt.mw.terms.download;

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

public class GUI_PayrollFile_Func extends JDialog
{
	protected HandPunchMW hpMW = null;
	protected MWDeviceInfo devInfo;
	protected JPanel mainPanel;
	
	protected JTextField nameTextBox;
	
	public GUI_PayrollFile_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo)
	{
		super(parent, "Payroll Download Functionality", true);
		devInfo = _devInfo;
		hpMW = _hpMW;
		
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 300);
		getContentPane().add(mainPanel);
		
		// nameTextBox is created inside createMainPanel, so this call has to precede the setText
		// further down, or that line would fail on a null field.
		createMainPanel();
		
		addWindowListener(new GUI_PayrollFile_Func.CloseWindowListener());
		setSize(400, 300);
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		setResizable(false);
	}
	
	protected void createMainPanel()
	{
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, 
						"Functionality", TitledBorder.LEFT, TitledBorder.TOP), 
						new EmptyBorder(5, 5, 5, 5)));
		settingsBorderBox.setSize(360, 235);
		settingsBorderBox.setLocation(10, 10);
		mainPanel.add(settingsBorderBox);
		
		// Absolute layout: the name row is placed at y 16 and the button row 45 pixels further
		// down, at y 61.
		int curTop = 16;
		int labelWidth = 45;
		
	    JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth, 20);
		nameLabel.setLocation(10, curTop);
		settingsBorderBox.add(nameLabel);
		nameTextBox = new JTextField();
		nameTextBox.setSize(290, 20);
		nameTextBox.setLocation(labelWidth+10, curTop);
		settingsBorderBox.add(nameTextBox);
		curTop +=45;
		
		int buttonWidth = 200;
		JButton doDownload = new JButton("Download");
		// The x position centers a 200-wide button in the 360-wide box: (360 - 200) / 2 = 80.
		doDownload.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
		settingsBorderBox.add(doDownload);		
		doDownload.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						// The message is sent with no payload (null). Disposing straight after
						// closes the dialog once the request has been passed on.
						hpMW.sendMessage(devInfo, "DO_DOWNLOAD", null);
						dispose();
					}
				}
				);
		
	}

	class CloseWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent evt)
		{
			dispose();
		}
	}
}

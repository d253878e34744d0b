/*
 * Shows a modal, fixed-size dialog with a read-only device name and one button that asks the host
 * to send DO_CHECKUPDATE to this device and then closes. All components use absolute positions
 * inside a titled panel, and closing the window disposes the dialog.
 */
package zeyt.mw.terms.funcs;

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

public class GUI_AutomaticUpdate_Func extends JDialog {

	protected MWDeviceInfo devInfo;
	
	protected HandPunchMW hpMW = null;
	
	protected JPanel mainPanel;
	
	protected JTextField nameTextBox;
	
	/**
	 * The parent frame is blocked while the dialog is open because the dialog is modal.
	 */
	public GUI_AutomaticUpdate_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		
		super(parent, "Automatic Update Functionality", true);
		
		devInfo = _devInfo;
		hpMW = _hpMW;
		
		mainPanel = new JPanel(null);
		mainPanel.setSize(400, 300);
		getContentPane().add(mainPanel);
		
		// Must run before nameTextBox is filled in, because the field is created there.
		createMainPanel();
		addWindowListener(new CloseWindowListener());
		
		setSize(400, 300);
        
        nameTextBox.setText(devInfo.getName());
        nameTextBox.setEditable(false);
        
        // Do not allow resize
        setResizable(false);
        
	}
	
	protected void createMainPanel() {
		
		JPanel settingsBorderBox = new JPanel(null);
        settingsBorderBox.setBorder(new CompoundBorder (new TitledBorder(null, "Functionality",
                TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder (5,5,5,5)));        
        // 400 - 40 by 300 - 65 gives a 360 by 235 box, which leaves margins inside the 400 by 300
        // dialog.
        settingsBorderBox.setSize(400 - 40, 300 - 65);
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
        nameTextBox.setLocation(10 + labelWidth, curTop);
        settingsBorderBox.add(nameTextBox);
        
        curTop += 45;
        
        int buttonWidth = 200;
        
        JButton doUpdate = new JButton("Check For New Version");
        // Centers the button in the 360-pixel box: (360 - 200) / 2 = 80, on the row at curTop 16 +
        // 45 = 61.
        doUpdate.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
        settingsBorderBox.add(doUpdate);
        doUpdate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                
                // The host routes the request by devInfo, and the dialog closes right after
                // sending, without waiting for a reply.
                hpMW.sendMessage(devInfo, "DO_CHECKUPDATE", null);
                
                dispose();
            }
        });
	}
	
	class CloseWindowListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent evt) {
            // Disposes the dialog instead of only hiding it, releasing its window resources.
            dispose();
        }
    }
	
}

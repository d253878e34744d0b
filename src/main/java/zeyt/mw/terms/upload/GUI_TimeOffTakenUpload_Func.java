/*
 * Builds a small modal dialog that shows a device's name as read-only text and offers one Upload
 * button. Clicking the button asks the HandPunchMW instance to send a "DO_LOAD" message for that
 * device, then closes the dialog. Closing the window only disposes of the dialog and sends
 * nothing.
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

public class GUI_TimeOffTakenUpload_Func extends JDialog
{
	private static final long	serialVersionUID	= 1825031764972294678L;

	protected JPanel			mainPanel;
	protected JTextField		nameTextBox;
	

	protected MWDeviceInfo		devInfo;
	protected HandPunchMW		hpMW = null;

	/**
	 * Passing true to the JDialog constructor makes the dialog modal, so input to the parent frame
	 * is blocked until it is disposed.
	 */
	public GUI_TimeOffTakenUpload_Func(Frame parent, final HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, "Time Off Taken Upload Functionality", true);
		
		devInfo = _devInfo;
		hpMW = _hpMW;

 		// Both the panel and the dialog are sized by hand because the null layout does not compute
 		// sizes.
 		mainPanel = new JPanel( null );
		mainPanel.setSize( 400, 300 );
		getContentPane().add( mainPanel );

		createMainPanel();

		addWindowListener( new CloseWindowListener() );

		setSize(400, 300);
		// This has to come after createMainPanel, which is what creates nameTextBox.
		nameTextBox.setText(devInfo.getName());
		nameTextBox.setEditable(false);
		setResizable(false);
	}
	
	protected void createMainPanel() {
		JPanel settingsBorderBox = new JPanel(null);
		settingsBorderBox.setBorder( new CompoundBorder(new TitledBorder( null, "Functionality", TitledBorder.LEFT, TitledBorder.TOP ), new EmptyBorder( 5, 5, 5, 5 )));
		settingsBorderBox.setSize( 360, 235 );
		settingsBorderBox.setLocation( 10, 10 );
		mainPanel.add( settingsBorderBox );

		int curTop = 16;
		int labelWidth = 45;
		
		// Name Label
		JLabel nameLabel = new JLabel( "Name: " );
		nameLabel.setSize( labelWidth, 20 );
		nameLabel.setLocation( 10, curTop );
		settingsBorderBox.add( nameLabel );
		
		// Name Text Box
		nameTextBox = new JTextField();
		nameTextBox.setSize( 290, 20 );
		nameTextBox.setLocation( labelWidth + 10, curTop );
		settingsBorderBox.add( nameTextBox );		
		
		curTop += 45;
		
		// Upload Button
		int buttonWidth = 200;		
		JButton jButtonUpload = new JButton( "Upload" );
		// Centers the button inside the 360-wide box: (360 - 200) / 2 = 80.
		jButtonUpload.setBounds( (360 - buttonWidth) / 2, curTop, buttonWidth, 20 );
		settingsBorderBox.add( jButtonUpload );
		
		jButtonUpload.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				// The message carries no payload beyond the device. The dialog closes right after
				// the call returns, without checking whether the send succeeded.
				hpMW.sendMessage(devInfo , "DO_LOAD", null);
				dispose();
			}
		});
	}
	
	
	/**
	 * Without this listener, the window close button would fall back to the dialog's default close
	 * operation instead of calling dispose().
	 */
	class CloseWindowListener extends WindowAdapter
	{
		public void windowClosing( WindowEvent evt ) {
			dispose();
		}
	}
}

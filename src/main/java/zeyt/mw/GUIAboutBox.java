/*
 * Builds a modal dialog showing the middleware version and the Windows version reported by the
 * tray icon library, closed by its OK button or by the window's close control.
 */
package zeyt.mw;

import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

// Displays an about box for the tray icon
public class GUIAboutBox extends JDialog
{
	private static final long serialVersionUID = 7152967896210231588L;

	public GUIAboutBox(Frame parent)
	{
		super(parent, "About TrayIcon", true);
		setBackground(SystemColor.control);
		// One column of rows, filled in the order components are added.
		getContentPane().setLayout(new GridLayout(0, 1));

		// Info
		getContentPane().add(new Label("WebApps Middleware v"+HandPunchMW.VERSION));
		getContentPane().add(new Label("OS version: "+WindowsTrayIcon.getWindowsVersionString()));

		// OK button
		Panel buttons = new Panel();
		buttons.setLayout(new FlowLayout());
		Button button = new Button("OK");
		button.addActionListener(new CloseListener());
		buttons.add(button);
		// GridLayout ignores the "South" constraint, so the button panel simply becomes the third
		// row.
		getContentPane().add(buttons, "South");

		addWindowListener(new CloseWindowListener());
		pack();
		// Replaces the size that pack computed with a fixed 350 by 130.
		setSize(350,130);
	}


	class CloseWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent evt)
		{
			GUIAboutBox.this.dispose();
		}
	}

	class CloseListener implements ActionListener
	{
		public void actionPerformed(ActionEvent evt)
		{
			GUIAboutBox.this.dispose();
		}
	}	
}

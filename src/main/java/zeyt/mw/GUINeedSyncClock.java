/*
 * Shows a modal prompt offering to add a clock-sync terminal, and acts on the user's choice. Add
 * first looks for a type-16 record in the device list whose id is missing from the active-device
 * string. If it finds one, it re-enables that record; otherwise it builds a new type-16 record
 * aimed at the web app server's time page and saves it. Add and Ignore both set
 * SyncClockCheckWasRun to true. Closing the window through its frame only disposes it and leaves
 * that preference unset.
 */
package zeyt.mw;

import java.awt.BorderLayout;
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
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class GUINeedSyncClock extends JDialog
{
	/**
	 * Middleware object that supplies the preferences, the device lists and the server URL, and
	 * stores device changes.
	 */
	protected HandPunchMW hpMW;
  public GUINeedSyncClock(Frame parent, HandPunchMW hpMW)
  {
    // Modal: a caller's setVisible(true) blocks until one of the listeners disposes the dialog.
    super(parent, "Sync. Clock Not Added", true);
		this.hpMW = hpMW;
    this.setBackground(SystemColor.control);

    JPanel messagePanel = new JPanel(null);
    GridLayout gl = new GridLayout(0, 1);
    messagePanel.setLayout(gl);
    messagePanel.setSize(450, 162);
    messagePanel.setLocation(10, 10);
    this.getContentPane().add(messagePanel);

    // The null layout makes the explicit size and location of messagePanel take effect.
    this.getContentPane().setLayout(null);

    messagePanel.add(new Label("Current installation does not have 'Sync. Local Time' terminal added. Without this "));
    messagePanel.add(new Label("terminal Middleware will rely on the clock of the computer where the Middleware "));
    messagePanel.add(new Label("is installed. If that clock drifts, it may cause punches and other processes "));
    messagePanel.add(new Label("to show an incorrect time stamp."));
    messagePanel.add(new Label("Do you want to add required terminal?"));

    Panel buttons = new Panel();
    buttons.setLayout(new FlowLayout());
    Button buttonOK = new Button(" Add Terminal ");
    buttonOK.addActionListener(new AddListener());
    buttons.add(buttonOK);
    Button buttonIgnore = new Button("  Ignore  ");
    buttonIgnore.addActionListener(new IgnoreListener());
    buttons.add(buttonIgnore);
    // messagePanel is a one-column grid, so the button bar becomes its sixth row, below the five labels.
    messagePanel.add(buttons, BorderLayout.SOUTH);

    this.addWindowListener(new CloseWindowListener());

    this.pack();
    // The fixed 470x210 size replaces the packed size.
    this.setSize(470, 210);

  }

  class IgnoreListener implements ActionListener
  {
    public void actionPerformed(ActionEvent evt)
    {
			// Records the check as run before closing, as both branches of Add also do.
			hpMW.getPreferences().setPref("SyncClockCheckWasRun", true);
    	dispose();
    }
  }

  class AddListener implements ActionListener
  {
    public void actionPerformed(ActionEvent evt)
    {
    	// The dialog closes first and the handler goes on running. A failure below happens after
    	// the window is gone.
    	dispose();
    	
    	// first, check if not installed already, but just turned off/removed
    	String aDevices = hpMW.getActiveDevices();
    	List deviceInfos = hpMW.getDeviceInfos();
    	if (deviceInfos != null) {
    		// The loop walks a copy, so changes made to the original list during the loop do not
    		// disturb the index walk.
    		List devInfos = new ArrayList(deviceInfos);
    		for (int i = 0; i < devInfos.size(); i++) {
    			MWDeviceInfo devInfo = (MWDeviceInfo)devInfos.get(i);
    			// Type 16 is the same type number given to the new record below. If every type-16
    			// record is already active, the loop falls through and a new record is still
    			// created.
    			if (devInfo.getType() == 16) {
    				if (aDevices.indexOf("|"+devInfo.getId()+"|") == -1) { // device is turned off or removed
			    		hpMW.deviceEnabled(devInfo);
			    		hpMW.getPreferences().setPref("SyncClockCheckWasRun", true);
    					// Only the first inactive type-16 record is re-enabled.
    					return;
    				}
    			}
    		}
    	}
    	
    	// second, create a new one
    	MWDeviceInfo devInfoNew = new MWDeviceInfo();
    	// The new record keeps the default id of -1. Every setting is stored as text, and the
    	// time-server URL is the connection's server URL plus "/ta/CurrentTime.jsp".
    	devInfoNew.setName("Sync. Local Clock");
			devInfoNew.setType(16);
			devInfoNew.setTimeZone("US/Eastern");
			devInfoNew.setValue("LOCAL_CLOCK_SYNCH_CHECK_INTERVAL", "5");
			devInfoNew.setValue("LOCAL_CLOCK_SYNCH_TYPE", "URL");
			devInfoNew.setValue("LOCAL_CLOCK_SYNCH_TIME_SERVER_URL", hpMW.getWebAppsConnection().getServerURL()+"/ta/CurrentTime.jsp");
			devInfoNew.setValue("LOCAL_CLOCK_SYNCH_MAX_DRIFT", "15");
			hpMW.updateDeviceInfo(devInfoNew, true);
			
			hpMW.getPreferences().setPref("SyncClockCheckWasRun", true);
    }
  }

	class CloseWindowListener extends WindowAdapter
  {
  	public void windowClosing(WindowEvent evt)
  	{
  		dispose();
  	}
  }


}

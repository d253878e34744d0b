/*
 * Provides the settings panel for the automatic update device, which has nothing to configure: it
 * shows only a fixed label stating the Saturday 5 AM schedule. init stores the host and device
 * info and fetches the logger and preferences from the host, and doSave accepts without writing
 * anything.
 */
package zeyt.mw.terms.funcs;

import javax.swing.JLabel;
import javax.swing.JPanel;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.terms.forms.Form_Scheduler;

public class GUI_AutomaticUpdate_Settings extends JPanel implements MWDeviceSettings {

	protected boolean bNew = false;
	protected MWDeviceInfo devInfo;
    
    protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	protected Form_Scheduler schedulerPanel;
	
	protected int curTop = 5;
    
    HandPunchMW hpMW;
	
    private String prefix = "AUTOMATICUPDATE";
    protected String logPrefix = "AutomaticUpdate";
    
	public GUI_AutomaticUpdate_Settings() {
		
	}
	
	@Override
	public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		
		hpMW = _hpMW;
		
		devInfo = _devInfo;
		bNew = bAddNew;
		
		// Click Completely Manual Placement - 1st Thing To Set
        setLayout(null);
        
        
        mwLog = hpMW.getLog();
    	mwPrefs = hpMW.getPreferences();
       
        JLabel labelExplanation = new JLabel("Runs Every Saturday At 5:00 AM.");
        labelExplanation.setSize(200, 20);
    	labelExplanation.setLocation(125, 5);
    	this.add(labelExplanation);
        
	}

	@Override
	public boolean doSave() {
		
		return true;
	}
	
}

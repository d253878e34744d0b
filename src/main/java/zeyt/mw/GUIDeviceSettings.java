/*
 * Modal dialog for adding a device or editing an existing one: common fields for name, time zone
 * and terminal type, plus an optional settings panel per terminal type loaded by reflection. The
 * constructor builds those panels into arrays indexed by position in the terminal type list,
 * createMainPanel lays everything out at fixed pixel positions, and updateDeviceType shows only
 * the selected type's panel. doSave validates, lets that panel save its part, then writes the
 * common values into the MWDeviceInfo and closes; isChangesMade reports whether that happened.
 */
package zeyt.mw;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class GUIDeviceSettings extends JDialog {
    private static final long serialVersionUID = -1980302626394946410L;

    /**
     * True when adding a device; name and type can then be entered, otherwise they are locked to
     * the device's current values.
     */
    protected boolean bNew = false;

	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW;
	protected boolean bChangesMade = false;

	protected JPanel mainPanel;

	protected JTextField nameTextBox;
	protected JComboBox tzComboBox;
	protected JComboBox typeComboBox;
	/**
	 * Indexed like the getAllTerminalTypes list, with a slot left null when that type has no
	 * settings class; deviceSettingsScroll holds the scroll panes wrapping the same panels at the
	 * same indexes.
	 */
	private JPanel deviceSettings[];
	private JScrollPane deviceSettingsScroll[];

	protected JButton saveSettingsButton;
	
	public GUIDeviceSettings(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew) {
		super(parent, "Device Settings", true);
		devInfo = _devInfo;
		bNew = bAddNew;
		
		hpMW = _hpMW;

		// A null layout means every child is placed by its own setSize and setLocation.
		mainPanel = new JPanel(null);
		mainPanel.setSize(500,450);
		getContentPane().add(mainPanel);
		
		// see if there are any special settings to add
		List allTermTypes = hpMW.getTerminalTypes().getAllTerminalTypes();
		deviceSettings = new JPanel[allTermTypes.size()];
		deviceSettingsScroll = new JScrollPane[allTermTypes.size()];
		for(int i=0; i < allTermTypes.size(); i++)
		{
			TerminalType tt = (TerminalType)allTermTypes.get(i);
			
			try {
				// The class name is built from the type's package and type name; a missing class
				// throws and is swallowed by the empty catch, leaving the slot null. The class
				// must extend JPanel and implement MWDeviceSettings for the casts to succeed.
				Class c = Class.forName("zeyt.mw.terms."+tt.getMWPackage()+"."+"GUI_" + tt.getMWTypeName() + "_Settings");
				if(c != null)
				{
					deviceSettings[i] = (JPanel)c.newInstance();
					deviceSettings[i].setPreferredSize(new Dimension(420,210));
					deviceSettingsScroll[i] = new JScrollPane(deviceSettings[i]);
					((MWDeviceSettings)deviceSettings[i]).init(hpMW,devInfo,bAddNew);
				}
			} catch(Exception e) {}			
		}
		
        // Must follow the loop, because it positions the scroll panes built there.
        createMainPanel();
				

        addWindowListener(new CloseWindowListener());

        setSize(500,475);
        setResizable(false);
        
		if(!bNew)
		{
			nameTextBox.setText(devInfo.getName());
			nameTextBox.setEditable(false);
			setSelectedType(devInfo.getType());
			typeComboBox.setEnabled(false);
            // tzMapIdToName is already filled because instance initializer blocks run before the
            // constructor body.
            String tzName = (String)tzMapIdToName.get(devInfo.getTimeZone());
            if(tzName == null)
            {
                // set to custom tz id - add it to the drop down list
                tzName = devInfo.getTimeZone();
                // Example: a device stored with "Europe/London" has no display name, so the id
                // itself is added and selected, and doSave passes it back unchanged.
                tzComboBox.addItem(tzName);
            }
			tzComboBox.setSelectedItem(tzName);
		}
		// Shows the panel of the type selected above, or of the first type in sorted order for a
		// new device.
		this.updateDeviceType();
	}

	/**
	 * Selects the combo entry whose terminal type id matches; with no match the current selection
	 * is kept.
	 */
	protected void setSelectedType(int type)
	{
		for(int i=0; i < typeComboBox.getItemCount(); i++)
		{
			TypeItem typeItem = (TypeItem)typeComboBox.getItemAt(i);
			if(typeItem.id == type)
			{
				typeComboBox.setSelectedIndex(i);
				return;
			}
		} // end for i
	}
	
	protected void updateDeviceType()
	{
		// Every panel is hidden first because they all share one position and only the selected
		// type's panel may show.
		for(int i=0; i < deviceSettings.length; i++)
		{
			if(deviceSettings[i] != null) deviceSettingsScroll[i].setVisible(false);
		}
		Object selectedItem = typeComboBox.getSelectedItem();
		// TypeItem.indx maps the sorted combo entry back to its slot in deviceSettings.
		if((selectedItem != null) && (deviceSettings[((TypeItem) selectedItem).indx]!=null)) deviceSettingsScroll[((TypeItem)selectedItem).indx].setVisible(true);
		typeComboBox.setEditable(false);
	}
	
	protected void doSave()
	{
		boolean bOK = true;
		// check values
		if(bNew)
		{
			// The name is checked only for new devices, since existing names cannot be edited.
			if(MWUtils.isBlank(nameTextBox.getText()))
			{
				bOK = false;
				nameTextBox.setBackground(Color.YELLOW);
			} else nameTextBox.setBackground(Color.WHITE);
		} // end if new device then check name

		// invoke save on device specific settings
		if(deviceSettings[((TypeItem)typeComboBox.getSelectedItem()).indx]!=null)
		{
			// Runs even when the name check failed, so both checks happen in one click; the dialog
			// saves and closes only when both pass.
			boolean bOKDev = ((MWDeviceSettings)deviceSettings[((TypeItem)typeComboBox.getSelectedItem()).indx]).doSave();
			bOK = bOKDev && bOK;
		}
		
		if(bOK)
		{
			// save common settings
			if(bNew)
			{
				devInfo.setName(nameTextBox.getText());
				TypeItem ti = (TypeItem)typeComboBox.getItemAt(typeComboBox.getSelectedIndex());
				devInfo.setType(ti.id);
			}
            // Each name maps back to a single id, so a device stored as "America/Phoenix" is saved
            // as "US/Arizona" after passing through this dialog.
            String tzId = (String)tzMapNameToId.get(tzComboBox.getSelectedItem());
            if(tzId == null)
            {
                // custom tz id was used - just pass it along
                tzId = tzComboBox.getSelectedItem()+"";
            }
			devInfo.setTimeZone(tzId);
			
			// Set only on this success path; closing the window any other way leaves it false.
			bChangesMade = true;
			dispose();		
		}

	} // end save

    public boolean isChangesMade()
    {
        return bChangesMade;
    }

    /**
     * Order of the time zone drop-down; its first entry is the default selection for a new device.
     */
    protected String tzNames[] = {
            "Eastern Time Zone", "Central Time Zone", "Mountain Time Zone",
            "Arizona Time Zone", "Pacific Time Zone", "Alaska Time Zone",
            "Alaska Aleutian Time Zone", "Hawaii Time Zone",
            "Eastern Caribbean", "South Africa Standard Time", "New Zealand Standard Time"};

    /**
     * Two ids map to "Arizona Time Zone", so this map is not the exact inverse of tzMapNameToId.
     */
    protected Map tzMapIdToName = new HashMap();
    {
        tzMapIdToName.put("US/Eastern"      ,   "Eastern Time Zone");
        tzMapIdToName.put("US/Central"      ,   "Central Time Zone");
        tzMapIdToName.put("US/Mountain"     ,   "Mountain Time Zone");
        tzMapIdToName.put("America/Phoenix" ,   "Arizona Time Zone");
        tzMapIdToName.put("US/Arizona"      ,   "Arizona Time Zone");
        tzMapIdToName.put("US/Pacific"      ,   "Pacific Time Zone");
        tzMapIdToName.put("US/Alaska"       ,   "Alaska Time Zone");
        tzMapIdToName.put("America/Adak"    ,   "Alaska Aleutian Time Zone");
        tzMapIdToName.put("US/Hawaii"       ,   "Hawaii Time Zone");
        tzMapIdToName.put("America/Puerto_Rico", "Eastern Caribbean");
		tzMapIdToName.put("Africa/Johannesburg", "South Africa Standard Time");
		tzMapIdToName.put("Pacific/Auckland", "New Zealand Standard Time");
    }

    protected Map tzMapNameToId = new HashMap();
    {
        tzMapNameToId.put("Eastern Time Zone", "US/Eastern");
        tzMapNameToId.put("Central Time Zone", "US/Central");
        tzMapNameToId.put("Mountain Time Zone", "US/Mountain");
        // Arizona Time Zone - no DLS
        tzMapNameToId.put("Arizona Time Zone", "US/Arizona");
        tzMapNameToId.put("Pacific Time Zone", "US/Pacific");
        tzMapNameToId.put("Alaska Time Zone", "US/Alaska");
        tzMapNameToId.put("Alaska Aleutian Time Zone", "America/Adak");
        tzMapNameToId.put("Hawaii Time Zone", "US/Hawaii");
        tzMapNameToId.put("Eastern Caribbean", "America/Puerto_Rico");
		tzMapNameToId.put("South Africa Standard Time", "Africa/Johannesburg");
		tzMapNameToId.put("New Zealand Standard Time", "Pacific/Auckland");
    }

    /**
     * Combo entry for a terminal type: id is the terminal type id, indx its position in
     * getAllTerminalTypes, and name the text the combo displays.
     */
    protected class TypeItem implements Comparable
    {
        protected int id;
        protected int indx;
        protected String name;
        protected TypeItem(int _id, String _name, int _indx)
        {
            name = _name;
            id = _id;
            indx = _indx;
        }
        public String toString()
        {
            return name;
        }
        /**
         * Orders entries by display name, compared with the other object's toString.
         */
        public int compareTo(Object o)
        {
            return name.compareTo(o.toString());
        }
    }

	protected void createMainPanel()
	{
		// create main panel and fill it out

		//////////////////////////////////////////////
		// SETTINGS PANEL - GENERAL SETTINGS

		JPanel settingsBorderBox = new JPanel(null);
        settingsBorderBox.setBorder(new CompoundBorder(
            new TitledBorder(null, "Settings", TitledBorder.LEFT, TitledBorder.TOP),
            new EmptyBorder(5, 5, 5, 5)));

        settingsBorderBox.setSize(470,420);
        settingsBorderBox.setLocation(10,10);
        mainPanel.add(settingsBorderBox);

        // Rows sit 25 pixels apart: name at 16, time zone at 41, type at 66, and the settings
        // panels start at 91.
        int curTop = 16;
        final int labelWidth = 140;
        final int boxWidth = 240;
		JLabel nameLabel = new JLabel("Name: ");
		nameLabel.setSize(labelWidth,20);
		nameLabel.setLocation(10,curTop);
		settingsBorderBox.add(nameLabel);

		nameTextBox = new JTextField();
		nameTextBox.setSize(boxWidth,20);
		nameTextBox.setLocation(labelWidth+10,curTop);
        settingsBorderBox.add(nameTextBox);


        curTop += 25;

		JLabel timeZoneLabel = new JLabel("Time Zone: ");
		timeZoneLabel.setSize(labelWidth,20);
		timeZoneLabel.setLocation(10,curTop);
		settingsBorderBox.add(timeZoneLabel);

		// time zone drop down
		tzComboBox = new JComboBox();
		tzComboBox.setSize(boxWidth,20);
		tzComboBox.setLocation(labelWidth+10,curTop);
		for(int i=0; i < tzNames.length; i++) tzComboBox.addItem(tzNames[i]);
		settingsBorderBox.add(tzComboBox);

		curTop += 25;

		
		JLabel typeLabel = new JLabel("Type: ");
		typeLabel.setSize(labelWidth,20);
		typeLabel.setLocation(10,curTop);
		settingsBorderBox.add(typeLabel);

		typeComboBox = new JComboBox();
		List allTermTypes = hpMW.getTerminalTypes().getAllTerminalTypes();
        List allTypeItems = new ArrayList();
		for(int i=0; i < allTermTypes.size(); i++)
		{
			TerminalType tt = (TerminalType)allTermTypes.get(i);
            allTypeItems.add(new TypeItem(tt.getTypeId(),tt.getName(),i));
		}
        // Sorting changes the order, which is why each item carries indx.
        Collections.sort(allTypeItems);
        for(int i=0; i < allTypeItems.size(); i++)
        {
            typeComboBox.addItem(allTypeItems.get(i));
        }

		typeComboBox.setSize(boxWidth,20);
		typeComboBox.setLocation(labelWidth+10,curTop);
		settingsBorderBox.add(typeComboBox);
		// Changing the type, possible only for new devices, swaps the visible settings panel.
		typeComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				updateDeviceType();
			}} );

		curTop += 25;
		
		for(int i=0; i < deviceSettings.length; i++)
		{
			if(deviceSettings[i] != null)
			{
				deviceSettingsScroll[i].setSize(450,295);
				deviceSettingsScroll[i].setLocation(10,curTop);
				deviceSettingsScroll[i].setVisible(false);
				settingsBorderBox.add(deviceSettingsScroll[i]);
			}
		}
		//////////////////////////////////////////////
		// Add the save button near the bottom
		int ssPanelW = (int)settingsBorderBox.getSize().getWidth();
		int ssPanelH = (int)settingsBorderBox.getSize().getHeight();
		saveSettingsButton = new JButton(bNew ? "Add Device" : "Save Settings");
		saveSettingsButton.setSize(140,20);
		// With a 470 by 420 box and a 140 wide button, this places the button at x 165, y 390.
		saveSettingsButton.setLocation((int)(ssPanelW-saveSettingsButton.getSize().getWidth())/2,ssPanelH-30);
		saveSettingsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				doSave();
			}} );
		settingsBorderBox.add(saveSettingsButton);

		// Disabled whenever getWebAppsConnectionStatus returns non-null, so the button cannot
		// start doSave then.
		if(hpMW.getWebAppsConnectionStatus() != null) saveSettingsButton.setEnabled(false);

		updateDeviceType();
		
	}

	/**
	 * Closing the window discards the edits and writes nothing to devInfo.
	 */
	class CloseWindowListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent evt)
		{
			GUIDeviceSettings.this.dispose();
		}
	}

}

/*
 * Builds the main window and keeps it in step with the program. A repeating Swing timer calls
 * refresh, which updates the status lines and rebuilds the device list only when the program holds
 * a different list object or a different active-device string. A rebuild keeps the selection by
 * device id, and updateButtons enables Edit and Functions from that selection. Each button opens a
 * dialog through showDialog, which centres it first; edits go back to the program through
 * updateDeviceInfo, not into the shown list.
 */
package zeyt.mw;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * The main window: the devices the server lists, the connection status, and the buttons that open
 * the device dialogs. The dialogs neither centre nor show themselves; this window does it.
 */
public class GUI extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Source of every status value, device list and device call in this window.
	 */
	protected HandPunchMW hpMW;

	protected JList deviceList = new JList();
	protected JLabel statusLabel = new JLabel();
	protected JLabel pendingLabel = new JLabel();
	protected JButton addButton = new JButton("Add Device");
	protected JButton editButton = new JButton("Edit Device");
	protected JButton funcButton = new JButton("Functions");
	protected JButton extraButton = new JButton("Extra Settings");
	protected JButton aboutButton = new JButton("About");
	protected JButton hideButton = new JButton("Hide");

	/** The list the window shows; refreshed when the program's list changes. */
	protected List shownDeviceInfos = null;
	/**
	 * The active-id string shown last; together with shownDeviceInfos it decides whether refresh
	 * must rebuild the list.
	 */
	protected String shownActiveDevices = null;

	public GUI(HandPunchMW _hpMW) {
		super("WebApps Middleware v" + HandPunchMW.VERSION);
		hpMW = _hpMW;
		// Closing only hides the window, so the timer and the program keep running.
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
		mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		// a line each, so a long status does not hide the count
		JPanel statusPanel = new JPanel(new GridLayout(0, 1));
		statusPanel.add(statusLabel);
		statusPanel.add(pendingLabel);
		mainPanel.add(statusPanel, BorderLayout.NORTH);
		deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mainPanel.add(new JScrollPane(deviceList), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new GridLayout(0, 1, 5, 5));
		buttons.add(addButton);
		buttons.add(editButton);
		buttons.add(funcButton);
		buttons.add(extraButton);
		buttons.add(aboutButton);
		buttons.add(hideButton);
		JPanel buttonsTop = new JPanel(new BorderLayout());
		// Placed north, so the buttons keep their natural height instead of filling the whole
		// side.
		buttonsTop.add(buttons, BorderLayout.NORTH);
		mainPanel.add(buttonsTop, BorderLayout.EAST);
		getContentPane().add(mainPanel);

		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// A blank device info with bNew set marks the edit as an addition.
				editDevice(new MWDeviceInfo(), true);
			}
		});
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				editDevice(getSelectedDevice(), false);
			}
		});
		funcButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showFunctions(getSelectedDevice());
			}
		});
		extraButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showDialog(new GUI_ExtraSettings(GUI.this, "Extra Settings", hpMW));
			}
		});
		aboutButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showDialog(new GUIAboutBox(GUI.this));
			}
		});
		hideButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				doHide();
			}
		});
		// Any selection change, whether by the user or by refresh, re-checks the buttons.
		deviceList.addListSelectionListener(e -> updateButtons());

		// Fills the window before the first timer tick.
		refresh();
		// A Swing timer fires on the event thread, so refresh can touch the components directly;
		// it repeats every 2000 ms.
		new Timer(2000, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				refresh();
			}
		}).start();

		setSize(700, 420);
		// Centring uses the size set just above.
		centerDialog(this);
	}

	/**
	 * One line of the device list.
	 */
	protected class DeviceItem {
		protected MWDeviceInfo devInfo;

		protected DeviceItem(MWDeviceInfo _devInfo) {
			devInfo = _devInfo;
		}

		public String toString() {
			// Looked up each time the list is drawn, so names follow the current types; an unknown
			// type shows as, for example, Door  (Type 16, Active).
			TerminalType tt = hpMW.getTerminalTypes().getTerminalType(devInfo.getType());
			String active = hpMW.isActive(devInfo) ? "Active" : "Inactive";
			return devInfo.getName() + "  (" + (tt == null ? "Type " + devInfo.getType() : tt.getName()) + ", " + active + ")";
		}
	}

	protected void refresh() {
		String status = hpMW.getWebAppsConnectionStatus();
		statusLabel.setText("Status: " + (status == null ? "OK" : status));
		pendingLabel.setText("Pending Messages: " + hpMW.getNumPendingMessages());

		List devInfos = hpMW.getDeviceInfos();
		String active = hpMW.getActiveDevices();
		// The list is compared by reference: a new list object triggers a rebuild, but changes
		// inside the same list do not.
		if (devInfos == shownDeviceInfos && MWUtils.equals(active, shownActiveDevices)) return;
		shownDeviceInfos = devInfos;
		shownActiveDevices = active;

		// Read before setListData, which replaces the items and loses the selection.
		long selectedId = (getSelectedDevice() == null) ? -1 : getSelectedDevice().getId();
		List sorted = (devInfos == null) ? new ArrayList() : new ArrayList(devInfos);
		// Sorting needs MWDeviceInfo to be Comparable; a null list shows as empty.
		Collections.sort(sorted);
		DeviceItem[] items = new DeviceItem[sorted.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new DeviceItem((MWDeviceInfo) sorted.get(i));
		}
		deviceList.setListData(items);
		for (int i = 0; i < items.length; i++) {
			// The items are new objects, so the old selection is found again by id.
			if (items[i].devInfo.getId() == selectedId) deviceList.setSelectedIndex(i);
		}
		// If the selected device is gone, nothing stays selected, so the buttons are re-checked.
		updateButtons();
	}

	protected MWDeviceInfo getSelectedDevice() {
		Object o = deviceList.getSelectedValue();
		return (o == null) ? null : ((DeviceItem) o).devInfo;
	}

	protected void updateButtons() {
		MWDeviceInfo devInfo = getSelectedDevice();
		editButton.setEnabled(devInfo != null);
		funcButton.setEnabled(devInfo != null && getFunctionsClass(devInfo) != null);
	}

	/**
	 * The device type's function dialog class, GUI_<MWTypeName>_Func, or null where there is none.
	 */
	protected Class getFunctionsClass(MWDeviceInfo devInfo) {
		TerminalType tt = hpMW.getTerminalTypes().getTerminalType(devInfo.getType());
		if (tt == null) return null;
		try {
			// For package p and type name T this loads zeyt.mw.terms.p.GUI_T_Func.
			return Class.forName("zeyt.mw.terms." + tt.getMWPackage() + ".GUI_" + tt.getMWTypeName() + "_Func");
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * The dialog edits a copy: the running device keeps its settings until the server's list brings
	 * the change back and the devices are reset with it.
	 */
	protected void editDevice(MWDeviceInfo devInfo, boolean bNew) {
		MWDeviceInfo edited = devInfo.copy();
		GUIDeviceSettings d = new GUIDeviceSettings(this, hpMW, edited, bNew);
		showDialog(d);
		if (d.isChangesMade()) {
			hpMW.updateDeviceInfo(edited, bNew);
		}
	}

	protected void showFunctions(MWDeviceInfo devInfo) {
		try {
			Class c = getFunctionsClass(devInfo);
			// The dialog class needs a public constructor taking exactly Frame, HandPunchMW and
			// MWDeviceInfo; a missing class or constructor ends up in the log.
			JDialog d = (JDialog) c.getConstructor(new Class[] { Frame.class, HandPunchMW.class, MWDeviceInfo.class }).newInstance(new Object[] { this, hpMW, devInfo });
			showDialog(d);
		} catch (Exception e) {
			hpMW.getLog().error("GUI", "Could not open the functions of " + devInfo.getName(), e);
		}
	}

	protected void showDialog(Window d) {
		centerDialog(d);
		d.setVisible(true);
	}

	public static void centerDialog(Window w) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = w.getSize();
		// Centres the window on the screen but never past its top-left corner: a 700 by 420 window
		// on a 1920 by 1080 screen lands at 610, 330.
		w.setLocation(Math.max(0, (screen.width - size.width) / 2), Math.max(0, (screen.height - size.height) / 2));
	}

	public void doHide() {
		// Hiding is posted to the event thread, so any thread may call this.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setVisible(false);
			}
		});
	}
}

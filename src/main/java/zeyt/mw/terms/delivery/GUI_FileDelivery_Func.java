/*
 * Shows a modal dialog with a fixed layout for one file-delivery device: a read-only field with
 * the device name, and a button that sends CHECK_FOR_JOBS through the middleware and then closes
 * the dialog.
 */
package zeyt.mw.terms.delivery;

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

public class GUI_FileDelivery_Func extends JDialog {

    protected MWDeviceInfo    devInfo;
    protected HandPunchMW     hpMW         = null;
    protected JPanel          mainPanel;
    protected JTextField      nameTextBox;

    public GUI_FileDelivery_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
        super(parent, "File Delivery Functionality", true);
        this.devInfo = _devInfo;
        this.hpMW = _hpMW;

        mainPanel = new JPanel(null);
        mainPanel.setSize(400, 300);
        this.getContentPane().add(mainPanel);

        // Must run before nameTextBox is used below, because it creates the field.
        createMainPanel();
        addWindowListener(new CloseWindowListener());

        setSize(400, 300);
        nameTextBox.setText(devInfo.getName());
        nameTextBox.setEditable(false);

        setResizable(false);
    }

    protected void createMainPanel() {

        JPanel settingsBorderBox = new JPanel(null);
        settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Functionality",
            TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
        // Fits inside the 400×300 dialog with margins, giving a 360×235 box at (10,10).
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
        // 400 − 40 − 45 − 25 = 290 px, which ends the field inside the bordered box.
        nameTextBox.setSize(400 - 40 - labelWidth - 25, 20);
        nameTextBox.setLocation(10 + labelWidth, curTop);
        settingsBorderBox.add(nameTextBox);

        curTop += 45;

        int buttonWidth = 200;
        JButton jButtonCheckIfHave = new JButton("Check For Jobs");
        // Centred in the 360 px box: (360 − 200) / 2 = 80.
        jButtonCheckIfHave.setBounds((400 - 40 - buttonWidth) / 2, curTop, buttonWidth, 20);
        settingsBorderBox.add(jButtonCheckIfHave);
        jButtonCheckIfHave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // The middleware routes this to the device's sendMessage, which wakes the check
                // thread instead of waiting for the interval.
                hpMW.sendMessage(devInfo, "CHECK_FOR_JOBS", null);
                dispose();
            }
        });
    }

    class CloseWindowListener extends WindowAdapter {
        public void windowClosing(WindowEvent evt) {
            dispose();
        }
    }
}

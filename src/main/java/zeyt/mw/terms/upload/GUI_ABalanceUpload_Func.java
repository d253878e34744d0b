/*
 * Modal dialog that shows a device's name as read-only text and has one Upload button. Pressing
 * the button sends a DO_LOAD message for that device through hpMW and closes the dialog.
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

public class GUI_ABalanceUpload_Func extends JDialog {
    private static final long serialVersionUID = 2903976749245914609L;
    protected MWDeviceInfo devInfo;
    protected HandPunchMW hpMW = null;


    protected JPanel mainPanel;
    protected JTextField nameTextBox;

    /**
     * nameTextBox is created in createMainPanel, so it can only be filled in after that call.
     */
    public GUI_ABalanceUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
      super(parent, "Accrual Balances Upload Functionality", true);

      devInfo = _devInfo;
      hpMW = _hpMW;

      
      // The null layout means every component is placed by the pixel sizes and positions set
      // below.
      mainPanel = new JPanel(null);
      mainPanel.setSize(400, 300);

      this.getContentPane().add(mainPanel);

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
                                                                      TitledBorder.LEFT, 
                                                                      TitledBorder.TOP),
                                                     new EmptyBorder(5, 5, 5, 5)));

      settingsBorderBox.setSize(360, 235);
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
      nameTextBox.setLocation(labelWidth+10, curTop);
      settingsBorderBox.add(nameTextBox);

      // The button row sits at 16 + 45 = 61 pixels from the top of the bordered panel.
      curTop += 45;
      int buttonWidth = 200;
      JButton jButtonUpload = new JButton("Upload");
      // Centred in the 360-wide panel: (360 - 200) / 2 = 80.
      jButtonUpload.setBounds((360-buttonWidth)/2, curTop, buttonWidth, 20);
      settingsBorderBox.add(jButtonUpload);
      jButtonUpload.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
        	  // DO_LOAD is sent with no data, and the dialog closes right after the send call
        	  // returns.
        	  hpMW.sendMessage(devInfo, "DO_LOAD", null);
        	  dispose();
            }
        });  
    }


    class CloseWindowListener extends WindowAdapter {
      public void windowClosing(WindowEvent evt) {
        // Closing the window only disposes the dialog and sends nothing.
        dispose();
      }
    }
}

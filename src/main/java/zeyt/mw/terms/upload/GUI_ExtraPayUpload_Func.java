/*
 * Shows a modal dialog with the device's name in a read-only field and one Upload button. The
 * button asks the HandPunchMW instance to send "DO_LOAD" for this device and then closes the
 * dialog. The constructor builds the panel before filling the name field, because createMainPanel
 * is what creates nameTextBox. Closing the window also disposes the dialog.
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

public class GUI_ExtraPayUpload_Func extends JDialog {
  private static final long serialVersionUID = -5250583135109959014L;
  
  protected MWDeviceInfo devInfo = null;
  protected HandPunchMW hpMW = null;
  
  protected JPanel  mainPanel = null;
  protected JTextField nameTextBox;
  
  public GUI_ExtraPayUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo ) {
    // The true flag makes the dialog modal, so it blocks input to other windows while shown.
    super(parent, "Extra Pay Upload Functionality", true);
    devInfo = _devInfo;
    hpMW = _hpMW;
    
    // Null layout, so each child is placed by explicit size and location.
    mainPanel = new JPanel(null);
    mainPanel.setSize( 400, 300 );
    getContentPane().add(mainPanel);

    createMainPanel();      // set up the object fields
    
    addWindowListener(new CloseWindowListener());
    setSize(400, 300);
    
    nameTextBox.setText(devInfo.getName());
    nameTextBox.setEditable(false);
    
    setResizable(false);
  }
  
  protected void createMainPanel() {
    JPanel settingsBorderBox = new JPanel( null );
    settingsBorderBox.setBorder(new CompoundBorder( new TitledBorder( null, "Functionality", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder( 5, 5, 5, 5)));
    settingsBorderBox.setSize( 360, 235 );
    settingsBorderBox.setLocation( 10, 10 );
    mainPanel.add(settingsBorderBox);
    int curTop = 16;
    int labelWidth = 45;

    JLabel nameLabel = new JLabel( "Name: " );
    nameLabel.setSize( labelWidth, 20 );
    nameLabel.setLocation( 10, curTop );
    settingsBorderBox.add(nameLabel);
    
    nameTextBox = new JTextField();
    nameTextBox.setSize(290, 20);
    nameTextBox.setLocation( labelWidth + 10, curTop );
    settingsBorderBox.add(nameTextBox);

    // add some space below
    curTop += 45;

    // add the Upload button
    int buttonWidth = 200;
    JButton jButtonUpload = new JButton("Upload");
    // Centres the button in the 360-pixel-wide box: (360 - 200) / 2 = 80.
    jButtonUpload.setBounds( (360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add( jButtonUpload );

    jButtonUpload.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Sends the request with a null payload and disposes at once, without waiting for or
        // showing any result.
        hpMW.sendMessage( devInfo, "DO_LOAD", null );
        dispose();
      }
    });
  }
  
  /**
   * Closing through the window frame only disposes the dialog; no message is sent.
   */
  class CloseWindowListener extends WindowAdapter {
    public void windowClosing(WindowEvent evt) {
      dispose();
    }
  }

}

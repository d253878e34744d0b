/*
 * Offers a modal panel of buttons that each send one named command for a single device through
 * hpMW.sendMessage, passing the device info and, for removal, the typed id. The constructor must
 * run createMainPanel before filling the name field, because that method creates it. Most buttons
 * send and ignore the reply; Get Status and Query Users use the returned value to open a result
 * dialog or the user editor. Sync Time, Ping, Trace Route and Remove Employee also close this
 * dialog after sending.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import zeyt.mw.GUI;
import zeyt.mw.GUI_ResultMessages;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class GUI_ZKV2_Func extends JDialog
{
  protected MWDeviceInfo devInfo;
  protected HandPunchMW hpMW = null;
  protected JPanel mainPanel;

  protected JTextField nameTextBox;



  public GUI_ZKV2_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo)
  {
    super(parent, "ZK Clock Functionality", true);
    devInfo = _devInfo;
    hpMW = _hpMW;
    mainPanel = new JPanel(null);
    mainPanel.setSize(400, 470);
    getContentPane().add(mainPanel);
    createMainPanel();
    addWindowListener(new CloseWindowListener()); //Dispose the dialog when it is closed
    setSize(400, 470);
    // Runs after createMainPanel because nameTextBox is created there; the name is shown for
    // display only.
    nameTextBox.setText(devInfo.getName());
    nameTextBox.setEditable(false);
    setResizable(false);
  }

  /**
   * Field initializers run before the constructor body, so buttonWidth and this panel already
   * exist when createMainPanel uses them.
   */
  int buttonWidth = 300;
  JPanel settingsBorderBox = new JPanel(null); // put everything here...
  /**
   * Stacks controls top to bottom in settingsBorderBox, mostly 25 pixels apart, and returns the y
   * just below the last one: rows begin at 16, then 61, and the return is 386, inside the
   * 405-pixel box. The constructor does not use the returned value.
   */
  protected int createMainPanel()
  {

    settingsBorderBox.setBorder(new CompoundBorder(new TitledBorder(null, "Functionality", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
    settingsBorderBox.setSize(400 - 40, 400 + 5);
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
    nameTextBox.setLocation(labelWidth + 10, curTop);
    settingsBorderBox.add(nameTextBox);

    curTop += 45;


    JButton jButtonSyncTime = new JButton("Sync Time");
    // Buttons are centered in 360 pixels: (360 - 300) / 2 = 30.
    jButtonSyncTime.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonSyncTime);

    jButtonSyncTime.addActionListener(new ActionListener()
                                {
                                  public void actionPerformed(ActionEvent evt)
                                  {
                                    // Sends and closes at once, without checking the result; Ping
                                    // and Trace Route below work the same way.
                                    hpMW.sendMessage(devInfo, "SYNC_TIME", null);
                                    dispose();
                                  }
                                });
    curTop += 25;
    JButton jButtonPing = new JButton("Ping");
    jButtonPing.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonPing);
    jButtonPing.addActionListener(new ActionListener()
                                {
                                  public void actionPerformed(ActionEvent evt)
                                  {
                                    hpMW.sendMessage(devInfo, "PING", null);
                                    dispose();
                                  }
                                });

    curTop += 25;
    JButton jButtonTrace = new JButton("Trace Route");
    jButtonTrace.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonTrace);
    jButtonTrace.addActionListener(new ActionListener()
                                {
                                  public void actionPerformed(ActionEvent evt)
                                  {
                                    hpMW.sendMessage(devInfo, "TRACERT", null);
                                    dispose();
                                  }
                                });

    curTop += 25;
    JButton jButtonGetStatus = new JButton("Get Status");
    jButtonGetStatus.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonGetStatus);
    jButtonGetStatus.addActionListener(new ActionListener()
                                {
                                  public void actionPerformed(ActionEvent evt)
                                  {
                                    // Only a List result counts as success; null or any other type
                                    // brings up the error box instead.
                                    Object ret = hpMW.sendMessage(devInfo, "GET_STATUS", null);
                                    if(ret != null && ret instanceof java.util.List)
                                    {
                                      java.util.List data = (java.util.List)ret;
                                      // Inserts the device name as the first label/value row of
                                      // the returned list before showing it, so that list is
                                      // altered.
                                      data.add(0, new String[]{"Name", devInfo.getName() });
                                      GUI_ResultMessages infoBox = new GUI_ResultMessages(GUI_ZKV2_Func.this, "ZK Clock Status", data, 150);
                                      GUI.centerDialog(infoBox);
                                      infoBox.show();

                                    }
                                    else
                                    {
                                      JOptionPane.showMessageDialog(GUI_ZKV2_Func.this, 
                                          "Could not read ZK Clock.", "Error Reading ZK Clock", JOptionPane.ERROR_MESSAGE);
                                    }
                                  }
                                });

    curTop += 25;
    JButton jButtonRestart = new JButton("Restart");
    jButtonRestart.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonRestart);
    jButtonRestart.addActionListener(new ActionListener()
                                {
                                  public void actionPerformed(ActionEvent evt)
                                  {
                                    // Keeps the dialog open and ignores the return value, as do
                                    // Update Settings, Backup Users, Refresh Data, Upload
                                    // Employees and Clear All Users below.
                                    hpMW.sendMessage(devInfo, "RESTART", null);

                                  }
                                });

    curTop += 25;
    JButton jButtonUpdateSettings = new JButton("Update Settings");
    jButtonUpdateSettings.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonUpdateSettings);
    jButtonUpdateSettings.addActionListener(new ActionListener()
                                {
                                  public void actionPerformed(ActionEvent evt)
                                  {
                                    hpMW.sendMessage(devInfo, "UPLOAD_SETTINGS", null);

                                  }
                                });
    
    curTop += 25;
    JButton jButtonBackupUsers = new JButton("Backup Users");
    jButtonBackupUsers.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonBackupUsers);
    jButtonBackupUsers.addActionListener(new ActionListener()
                                {
                                  public void actionPerformed(ActionEvent evt)
                                  {
                                    hpMW.sendMessage(devInfo, "BACKUP_USERS", null);

                                  }
                                });

    curTop += 25;
    JButton jButtonQueryUsers = new JButton("Query Users");
    jButtonQueryUsers.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonQueryUsers);
    jButtonQueryUsers.addActionListener(new ActionListener()
                                {
                                  public void actionPerformed(ActionEvent evt)
                                  {
                                    Object ret = hpMW.sendMessage(devInfo, "QUERY_USERS", null);
                                    if(ret != null && ret instanceof java.util.List)
                                    {
                                      java.util.List allUsers = (java.util.List)ret;

                                      // GUI_Users is modal, so show blocks here until the editor
                                      // is closed.
                                      GUI_Users infoBox = new GUI_Users(GUI_ZKV2_Func.this, "ZK Clock Users", hpMW, devInfo, 
                                                                          allUsers, 150);
                                      GUI.centerDialog(infoBox);
                                      infoBox.show();

                                    }
                                    else
                                    {
                                      // A failed query still opens the editor, with an empty list,
                                      // so it shows No Users and its Save sends nothing.
                                      java.util.List allUsers = new ArrayList();

                                      GUI_Users infoBox = new GUI_Users(GUI_ZKV2_Func.this, "ZK Clock Users", hpMW, devInfo, 
                                                                          allUsers, 150);
                                      GUI.centerDialog(infoBox);
                                      infoBox.show();
                                    }
                                  }
                                });

    curTop += 25;
    JButton jButtonRefreshData = new JButton("Refresh Data");
    jButtonRefreshData.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonRefreshData);
    jButtonRefreshData.addActionListener(new ActionListener()
                                {
                                  public void actionPerformed(ActionEvent evt)
                                  {
                                    hpMW.sendMessage(devInfo, "REFRESH_DATA", null);

                                  }
                                });

    curTop += 25;
    JButton jButtonRemoveEmployee = new JButton("Remove Employee");
    // Shares the row with the id field: the button is 200 wide at x 30, and the field sits at 30 +
    // 200 + 5 = 235, 95 wide, ending at 330.
    jButtonRemoveEmployee.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth - 100, 20);
    settingsBorderBox.add(jButtonRemoveEmployee);
    // Declared final so the anonymous listener can read it.
    final JTextField jTextFieldUserId = new JTextField();
    jTextFieldUserId.setBounds((360 - buttonWidth) / 2 + (buttonWidth - 100) + 5, curTop, 95, 20);
    settingsBorderBox.add(jTextFieldUserId);
    jButtonRemoveEmployee.addActionListener(new ActionListener()
                                {
                                  public void actionPerformed(ActionEvent evt)
                                  {
                                    // Blank input is refused before sending; any other text,
                                    // numeric or not, is passed unchanged as the DELETE_USER
                                    // argument.
                                    if(MWUtils.isBlank(jTextFieldUserId.getText()))
                                    {
                                      JOptionPane.showMessageDialog(GUI_ZKV2_Func.this, "Invalid Id.", "Error", JOptionPane.ERROR_MESSAGE);
                                      return;
                                    }

                                    hpMW.sendMessage(devInfo, "DELETE_USER", jTextFieldUserId.getText());
                                    dispose();
                                  }
                                });

    curTop += 25;
    JButton jButtonUploadEmployees = new JButton("Upload Employees");
    jButtonUploadEmployees.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonUploadEmployees);
    jButtonUploadEmployees.addActionListener(new ActionListener()
                                {
                                  public void actionPerformed(ActionEvent evt)
                                  {
                                    hpMW.sendMessage(devInfo, "UPLOAD_EMPLOYEES", null);

                                  }
                                });


    // The doubled gap and the red background set Clear All Users apart from the other buttons.
    curTop += 50;
    JButton jButtonClearAllUsers = new JButton("Clear All Users");
    jButtonClearAllUsers.setBounds((360 - buttonWidth) / 2, curTop, buttonWidth, 20);
    settingsBorderBox.add(jButtonClearAllUsers);
    jButtonClearAllUsers.addActionListener(new ActionListener()
                                {
                                  public void actionPerformed(ActionEvent evt)
                                  {
                                    hpMW.sendMessage(devInfo, "CLEAR_ALL_USERS", null);

                                  }
                                });
    jButtonClearAllUsers.setBackground(Color.RED);




    // Leaves the returned y one row below the last button.
    curTop += 25;

    return curTop;
  }

  /**
   * Closing by the window button disposes the dialog without sending any command.
   */
  protected class CloseWindowListener extends WindowAdapter
  {
    public void windowClosing(WindowEvent evt) //When the user tries to close the dialog
    {
      dispose();
    }
  }
}

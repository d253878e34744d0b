/*
 * Shows a modal list of device user records, one row each, where the password and security level
 * can be edited, and on Save pushes the changes out. addInfo builds each row and registers its
 * password field and level combo in maps keyed by the record's device id; the Save handler later
 * reads the same maps to compare each edit with the record's stored value. A changed value is sent
 * as an account-info message and written to the matching local account if one exists. That account
 * is then saved and uploaded to every device of the same type before the dialog closes.
 */
package zeyt.mw.terms.zksoftwareV2;

import java.awt.Dialog;
import java.awt.Dimension;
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

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;

public class GUI_Users extends JDialog
{

  /**
   * Holds the records shown, expected to be UserRecord objects; createMainPanel sorts this list in
   * place, so the caller's list is reordered too.
   */
  protected List myData;

  /**
   * Keyed by the string form of getIdOnDevice; a later record with the same id replaces the
   * earlier control, so both records would read the last one on Save.
   */
  protected Map passwordBoxes = new HashMap();
  protected Map permBoxes = new HashMap();
  protected int labelWidth = 45;

  protected MWDeviceInfo devInfo;
  protected HandPunchMW hpMW = null;
  protected JPanel mainPanel;

  /**
   * Builds the whole layout at once, so data must already be the final list; sizes are fixed, e.g.
   * height 355 gives a 580x395 dialog over a 580x555 panel, and resizing is turned off so nothing
   * reflows.
   */
  public GUI_Users(Dialog parent, String title, HandPunchMW _hpMW, MWDeviceInfo _devInfo, List data, int lWidth)
  {
    super(parent, title, true);
    myData = data;
    labelWidth = lWidth;
    devInfo = _devInfo;
    hpMW = _hpMW;
    mainPanel = new JPanel(null);
    int height = 355;
    mainPanel.setSize(580, height + 200);
    getContentPane().add(mainPanel);
    createMainPanel(height);
    addWindowListener(new CloseWindowListener()); //Dispose the dialog when it is closed
    setSize(580, height + 40);
    setResizable(false);
  }

  protected void createMainPanel(int height)
  {
    JPanel settingsBorderBoxBorder = new JPanel(null);
    settingsBorderBoxBorder.setBorder(new CompoundBorder(new TitledBorder(null, "Information", TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
    settingsBorderBoxBorder.setSize(550, height - 60);
    settingsBorderBoxBorder.setLocation(10, 10);
    mainPanel.add(settingsBorderBoxBorder);

    JPanel settingsBorderBox = new JPanel(null);
    settingsBorderBox.setSize(530, height - 90);
    settingsBorderBox.setLocation(0, 0);
    settingsBorderBox.setLayout(null);
    // Preferred height grows by 25 per row plus the header, e.g. 4 users give 20 + 25 * 5 = 145,
    // so the scroll pane only scrolls once the rows outgrow its 265-pixel view.
    settingsBorderBox.setPreferredSize(new Dimension(330, 20 + 25 * (myData.size() + 1)));

    JScrollPane scrollBox = new JScrollPane(settingsBorderBox);
    settingsBorderBoxBorder.add(scrollBox);
    scrollBox.setSize(530, height - 90);
    scrollBox.setLocation(10, 20);

    int curTop = 0;

    JLabel lblBadge = new JLabel("Badge");
    lblBadge.setSize(80, 20);
    lblBadge.setLocation(10, curTop);
    settingsBorderBox.add(lblBadge);

    JLabel lblCard = new JLabel("Card #");
    lblCard.setSize(80, 20);
    lblCard.setLocation(80, curTop);
    settingsBorderBox.add(lblCard);

    JLabel lblName = new JLabel("Name");
    lblName.setSize(70, 20);
    lblName.setLocation(160, curTop);
    settingsBorderBox.add(lblName);

    JLabel lblPass = new JLabel("Password");
    lblPass.setSize(80, 20);
    lblPass.setLocation(230, curTop);
    settingsBorderBox.add(lblPass);

    JLabel lblPerm = new JLabel("Security");
    lblPerm.setSize(50, 20);
    lblPerm.setLocation(320, curTop);
    settingsBorderBox.add(lblPerm);


    if(myData.size() > 0)
    {
      // Rows start one step below the header at y = 25 and each takes 25 pixels, matching the
      // preferred-height formula above.
      curTop += 25;

      // Uses the records' natural order, so the elements must be mutually comparable; the Save
      // loop later walks this same sorted list.
      Collections.sort(myData);

      for(int i = 0; i < myData.size(); i++)
      {
        UserRecord ur = (UserRecord) myData.get(i);
        addInfo(settingsBorderBox, ur, curTop);
        curTop += 25;
      }
    }
    else
    {
      JLabel lblNoUsers = new JLabel("No Users");
      lblNoUsers.setSize(180, 20);
      lblNoUsers.setLocation(180, curTop + 80);
      settingsBorderBox.add(lblNoUsers);
 
    }

    int buttonWidth = 85;
    JButton jButtonSave = new JButton("Save");
    // Centers within 460 pixels rather than the full 580: (460 - 85) / 2 = 187, placed 30 pixels
    // above the nominal height.
    jButtonSave.setBounds((460 - buttonWidth) / 2, height - 30, buttonWidth, 25);
    mainPanel.add(jButtonSave);
    jButtonSave.addActionListener(new ActionListener()
                                  {
                                    public void actionPerformed(ActionEvent evt)
                                    {

                                      // Each record is handled on its own: a changed password and
                                      // a changed level each send their own message, and the
                                      // account is saved and uploaded once if either change
                                      // reached it.
                                      for(int i = 0; i < myData.size(); i++)
                                      {
                                        UserRecord ur = (UserRecord) myData.get(i);

                                        // Links the device record to a local account by using the
                                        // device id as the badge id; with no match, messages are
                                        // still sent but nothing is saved or uploaded.
                                        Account account = (hpMW.getAccounts()).findAccountByBadgeId("" + ur.getIdOnDevice());

                                        JTextField txtPass = (JTextField) passwordBoxes.get("" + ur.getIdOnDevice());

                                        boolean bDoUpload = false;

                                        // Compares the edited text with the value the row started
                                        // from, so untouched rows send nothing.
                                        if(MWUtils.equals(txtPass.getText(), ur.getPassword()) == false)
                                        {
                                          Message m = new Message(hpMW, "ZK_HERE_IS_ACCOUNT_INFO");
                                          m.addValue("BadgeId", "" + ur.getIdOnDevice());
                                          m.addValue("Password", txtPass.getText());
                                          m.addValue("Op", "7");
                                          hpMW.sendMessage(m);

                                          if(account != null)
                                          {
                                            bDoUpload = true;
                                            account.addValue("ZKPassword", txtPass.getText());
                                          }
                                        }


                                        JComboBox cmbPerm = (JComboBox) permBoxes.get("" + ur.getIdOnDevice());
                                        Permission perm = (Permission) cmbPerm.getSelectedItem();
                                        if(perm.getPermission() != ur.getSecurityLevel())
                                        {
                                          if(account != null)
                                          {
                                            bDoUpload = true;
                                            account.addValue("ZKAuthority", "" + perm.getPermission());
                                          }

                                          // The level message also carries the current password
                                          // text, whether or not it was edited.
                                          Message m = new Message(hpMW, "ZK_HERE_IS_ACCOUNT_INFO");
                                          m.addValue("BadgeId", "" + ur.getIdOnDevice());
                                          m.addValue("Password", txtPass.getText());
                                          m.addValue("Authority", "" + perm.getPermission());
                                          m.addValue("Op", "10000");
                                          hpMW.sendMessage(m);
                                        }


                                        if(bDoUpload && account != null)
                                        {
                                          account.saveToFile();
                                          // Iterates a copy of the device list, so the loop walks
                                          // a fixed snapshot while messages are being sent.
                                          java.util.List devInfos = hpMW.getDeviceInfos();
                                          if(devInfos != null)
                                            devInfos = new ArrayList(devInfos);

                                          for(int j = 0; devInfos != null && j < devInfos.size(); j++)
                                          {
                                            MWDeviceInfo devInfo = (MWDeviceInfo) devInfos.get(j);
                                            // Reaches the dialog's own device through
                                            // GUI_Users.this because the local devInfo shadows the
                                            // field; every device of that type, including this
                                            // one, gets the upload.
                                            if(devInfo.getType() == GUI_Users.this.devInfo.getType())
                                            {
                                              // zk clock
                                              hpMW.sendMessage(devInfo, "UPLOAD_EMPLOYEE", "" + ur.getIdOnDevice());
                                            }
                                          }
                                        }
                                      }
                                      // Closes after all records are processed, whether or not
                                      // anything changed.
                                      dispose();
                                    }
                                  });
  }

  /**
   * Adds one row at y = curTop with x positions matching the header labels, and records the
   * editable controls so the Save handler can read them.
   */
  protected void addInfo(JPanel settingsBorderBox, UserRecord ur, int curTop)
  {
    JLabel lblBadge = new JLabel("" + ur.getBadgeId());
    lblBadge.setSize(80, 20);
    lblBadge.setLocation(10, curTop);
    settingsBorderBox.add(lblBadge);

    String cn = "";
    // Card numbers of zero or below show as an empty cell.
    if(ur.getCardNum() > 0)
      cn = "" + ur.getCardNum();
    JLabel lblCard = new JLabel(cn);
    lblCard.setSize(70, 20);
    lblCard.setLocation(80, curTop);
    settingsBorderBox.add(lblCard);

    JLabel lblName = new JLabel(ur.getName());
    lblName.setSize(70, 20);
    lblName.setLocation(160, curTop);
    settingsBorderBox.add(lblName);

    JTextField txtPass = new JTextField(ur.getPassword());
    txtPass.setSize(80, 20);
    txtPass.setLocation(230, curTop);
    settingsBorderBox.add(txtPass);
    passwordBoxes.put("" + ur.getIdOnDevice(), txtPass);

    JComboBox cmbPerm = new JComboBox();
    // 0: none, 1: enroller, 3: admin, 7: supervisor
    cmbPerm.addItem(new Permission(0));
    cmbPerm.addItem(new Permission(1));
    cmbPerm.addItem(new Permission(3));
    cmbPerm.addItem(new Permission(7));
    // A level outside the four listed ones gets its own entry, so the combo can still select the
    // stored value and Save sees no change unless the user picks another.
    if(ur.getSecurityLevel() != 0 && ur.getSecurityLevel() != 1 && ur.getSecurityLevel() != 3 && ur.getSecurityLevel() != 7)
      cmbPerm.addItem(new Permission(ur.getSecurityLevel()));
    // Selection goes through Permission.equals, which compares only the numeric level, so this new
    // instance still finds the matching listed item.
    cmbPerm.setSelectedItem(new Permission(ur.getSecurityLevel()));
    cmbPerm.setSize(150, 20);
    cmbPerm.setLocation(320, curTop);
    settingsBorderBox.add(cmbPerm);
    permBoxes.put("" + ur.getIdOnDevice(), cmbPerm);
  }

  /**
   * Closing by the window button discards edits: none of the Save handler's messages are sent.
   */
  class CloseWindowListener extends WindowAdapter
  {
    public void windowClosing(WindowEvent evt) //When the user tries to close the dialog
    {
      dispose();
    }
  }

  /**
   * Wraps a numeric level for the combo box: toString gives the shown label, falling back to the
   * bare number, and equals lets selection and comparison go by value.
   */
  public class Permission
  {
    protected int perm;

    public Permission(int perm)
    {
      this.perm = perm;
    }

    public String toString()
    {
      if(perm == 0)
        return "NONE";
      if(perm == 1)
        return "ENROLLER";
      if(perm == 3)
        return "ADMIN";
      if(perm == 7)
        return "SUPERVISOR";
      return "" + perm;
    }

    public int getPermission()
    {
      return perm;
    }

    public boolean equals(Object o)
    {
      if(o instanceof Permission && perm == ((Permission) o).perm)
        return true;
      return false;
    }
}

}

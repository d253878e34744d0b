/*
 * Builds a Swing settings panel where the user enters a company short name, login and password,
 * fetches the reports the server offers, picks one with an output name and format, and chooses a
 * local or FTP destination and a schedule. The fetch button calls getAvailableReports, which posts
 * a SOAP listAvailableReports request, receives the reply as a file and passes it to
 * parseSOAPResponse, where the inner SAX handler turns each reportInfo element into a
 * ReportDescriptor. init must run first, since it builds every widget and sub-form and loads saved
 * values from the MWDeviceInfo. doSave checks the fields, marks bad ones yellow and, only when all
 * pass, writes them back under keys starting with EXPORTREPORT. Caret listeners on the three login
 * fields empty the report list when their text changes, so a report fetched with older credentials
 * is not left selected.
 */
package zeyt.mw.terms.download;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWDeviceSettings;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.WebAppsConnection;
import zeyt.mw.terms.download.forms.Form_FtpFile;
import zeyt.mw.terms.download.forms.Form_LocalFile;
import zeyt.mw.terms.forms.Form_Scheduler;
import zeyt.net.SOAPUtils;

/**
 * Implements MWDeviceSettings through init and doSave; the layout is null, so every widget is
 * placed with absolute pixel coordinates, and curTop carries the next free vertical position from
 * one section builder to the next.
 */
public class GUI_ExportReport_Settings
  extends JPanel
  implements MWDeviceSettings
{
  /**
   * Collects the five wanted fields of each reportInfo element on a stack: startElement pushes a
   * StringBuffer for a wanted field, characters appends to the top buffer while isStackReady is
   * set, endElement swaps the buffer for its String, and the closing reportInfo pops five Strings
   * to build one ReportDescriptor.
   */
  class SaxReportList
    extends DefaultHandler
  {
    /**
     * Holds a StringBuffer for the field being read and finished Strings for fields already closed
     * in the current reportInfo; endElement pops them in reverse, so the reply must list
     * settingId, category, name, savedName and ownerFullName in that order.
     */
    private Stack stack = new Stack();
    /**
     * True only between the start of a wanted field and the next end tag, so whitespace and text
     * from other elements are not appended to any buffer.
     */
    private boolean isStackReady;
    private Locator locator;
    /**
     * Gets one ReportDescriptor per closed reportInfo element, in document order; the fetch button
     * handler sorts it afterwards.
     */
    private List reportsAvail = new ArrayList();
    
    public SaxReportList()
      throws IOException
    {
      this.isStackReady = false;
    }
    
    public List getReportsAvailable()
    {
      return this.reportsAvail;
    }
    
    public void setDocumentLocator(Locator locator)
    {
      this.locator = locator;
    }
    
    /**
     * Matches on localName, so namespace prefixes in the reply do not matter; while a buffer is
     * already open, isStackReady is true and the whole branch is skipped.
     */
    public void startElement(String uri, String localName, String qName, Attributes attribs)
    {
      if (!this.isStackReady)
      {
        if (localName.equals("settingId"))
        {
          this.stack.push(new StringBuffer());
          this.isStackReady = true;
        }
        else if (localName.equals("category"))
        {
          this.stack.push(new StringBuffer());
          this.isStackReady = true;
        }
        else if (localName.equals("name"))
        {
          this.stack.push(new StringBuffer());
          this.isStackReady = true;
        }
        else if (localName.equals("savedName"))
        {
          this.stack.push(new StringBuffer());
          this.isStackReady = true;
        }
        else if (localName.equals("ownerFullName"))
        {
          this.stack.push(new StringBuffer());
          this.isStackReady = true;
        }
        else if (localName.equals("created")) {
          this.isStackReady = false;
        }
      }
    }
    
    /**
     * Every end tag clears isStackReady, so text that follows a closed field is dropped until the
     * next wanted field starts.
     */
    public void endElement(String uri, String localName, String qName)
    {
      String s = null;
      
      this.isStackReady = false;
      if (localName.equals("reportInfo"))
      {
        String owner = ((String)this.stack.pop()).trim();
        String savedName = ((String)this.stack.pop()).trim();
        String name = ((String)this.stack
          .pop()).trim();
        String category = ((String)this.stack
          .pop()).trim();
        String settingId = ((String)this.stack
          .pop()).trim();
        
        ReportDescriptor r = new ReportDescriptor(category, name, savedName, owner, settingId);
        
        this.reportsAvail.add(r);
      }
      else if (localName.equals("settingId"))
      {
        // Replaces the finished StringBuffer with a String, which is the type the reportInfo
        // branch casts each popped item to.
        s = ((StringBuffer)this.stack.pop()).toString();
        this.stack.push(s);
      }
      else if (localName.equals("category"))
      {
        s = ((StringBuffer)this.stack.pop()).toString();
        this.stack.push(s);
      }
      else if (localName.equals("name"))
      {
        s = ((StringBuffer)this.stack.pop()).toString();
        this.stack.push(s);
      }
      else if (localName.equals("savedName"))
      {
        s = ((StringBuffer)this.stack.pop()).toString();
        this.stack.push(s);
      }
      else if (localName.equals("ownerFullName"))
      {
        s = ((StringBuffer)this.stack.pop()).toString();
        this.stack.push(s);
      }
    }
    
    /**
     * A parser may deliver one element's text in several chunks, so each chunk is appended to the
     * open buffer rather than stored on its own.
     */
    public void characters(char[] data, int start, int length)
    {
      if (this.isStackReady) {
        ((StringBuffer)this.stack
          .peek()).append(data, start, length);
      }
    }
  }
  
  /**
   * One report offered by the server, or a placeholder rebuilt from saved settings; the combo box
   * renders items through toString, so the list shows the saved name.
   */
  public class ReportDescriptor
    implements Comparable
  {
    private String category;
    private String name;
    private String saveName;
    private String owner;
    private String id;
    
    public String getCategory()
    {
      return this.category;
    }
    
    public String getName()
    {
      return this.name;
    }
    
    public String getSaveName()
    {
      return this.saveName;
    }
    
    public String getOwner()
    {
      return this.owner;
    }
    
    public String getId()
    {
      return this.id;
    }
    
    /**
     * Used by init to recreate the saved selection from its name and id; category, name and owner
     * stay null.
     */
    public ReportDescriptor(String _saveName, String _id)
    {
      this.saveName = _saveName;
      this.id = _id;
    }
    
    public ReportDescriptor(String _category, String _name, String _saveName, String _owner, String _id)
    {
      this.category = _category;
      this.name = _name;
      this.saveName = _saveName;
      this.owner = _owner;
      this.id = _id;
    }
    
    public String toString()
    {
      return this.saveName;
    }
    
    /**
     * Drives the Show Others' Reports filter: a report counts as the user's own only when its
     * trimmed owner text equals My exactly.
     */
    public boolean isMine()
    {
      return this.owner.equals("My");
    }
    
    /**
     * Orders by category, then name, then saved name, then owner, each by String.compareTo, so the
     * sorted combo box groups reports by category; for example Payroll/Weekly sorts before
     * Time/Absences because the categories already differ.
     */
    public int compareTo(Object obj)
    {
      ReportDescriptor r = (ReportDescriptor)obj;
      int x;
      if ((x = this.category.compareTo(r.getCategory())) != 0) {
        return x;
      }
      if ((x = this.name.compareTo(r.getName())) != 0) {
        return x;
      }
      if ((x = this.saveName.compareTo(r.getSaveName())) != 0) {
        return x;
      }
      return this.owner.compareTo(r.getOwner());
    }
    
    /**
     * Equality rests on the id alone, not on the fields compareTo uses; when the other
     * descriptor's id is null the result is false.
     */
    public boolean equals(Object obj)
    {
      if (obj == null) {
        return false;
      }
      ReportDescriptor r = (ReportDescriptor)obj;
      String rId = r.getId();
      if (rId != null) {
        return this.id.equals(rId);
      }
      return false;
    }
  }
  
  /**
   * True when the panel configures a new device; init then skips loading saved credentials, report
   * and output name into the fields.
   */
  protected boolean bNew = false;
  protected MWDeviceInfo devInfo;
  protected MWLogger mwLog = null;
  protected MWPreferences mwPrefs = null;
  protected JTextField txtCompId;
  /**
   * Each curr field keeps the last seen text of its login field; caret moves alone fire the
   * listeners, so comparing against these stops a mere click from clearing the report list.
   */
  private String currCompId;
  protected JTextField txtUserLogin;
  private String currUserLogin;
  protected JPasswordField pwdUserPassword;
  private String currUserPassword;
  /**
   * In edit mode starts with just the saved report placeholder so the combo box shows it; a fetch
   * replaces it with the parsed list.
   */
  private List reports;
  protected JCheckBox chkShowOthers;
  protected JComboBox cmbReportsAvailable;
  protected JTextField txtOutputSaveName;
  protected JComboBox cmbOutputFormat;
  protected String fileLocation;
  protected JRadioButton localFileButton;
  protected JRadioButton ftpFileButton;
  protected ButtonGroup saveLocation;
  protected Form_LocalFile localFilePanel;
  protected Form_FtpFile ftpFilePanel;
  protected Form_Scheduler schedulerPanel;
  /**
   * Next free y coordinate in pixels; each section builder reads and advances it, so sections must
   * be created in the order init uses.
   */
  protected int curTop = 5;
  HandPunchMW hpMW;
  /**
   * Start of every key this panel reads and writes in the MWDeviceInfo, such as
   * EXPORTREPORT_COMP_ID.
   */
  private String prefix = "EXPORTREPORT";
  protected String logPrefix = "ExportReport";
  
  public GUI_ExportReport_Settings()
  {
    this.reports = new ArrayList();
  }
  
  public void init(HandPunchMW _hpMW, MWDeviceInfo _devInfo, boolean bAddNew)
  {
    this.hpMW = _hpMW;
    this.devInfo = _devInfo;
    this.bNew = bAddNew;
    setLayout(null);
    
    this.mwLog = this.hpMW.getLog();
    this.mwPrefs = this.hpMW.getPreferences();
    setPreferredSize(new Dimension(320, 450));
    // Seeds the list before createCommonSettingsPanel fills the combo box from this.reports; done
    // afterwards, the combo box would be empty and setSelectedIndex(0) below would throw.
    if (!this.bNew)
    {
      ReportDescriptor r = new ReportDescriptor(this.devInfo.getValue(this.prefix + "_REPORT_NAME", ""), this.devInfo.getValue(this.prefix + "_REPORT_ID", ""));
      this.reports.clear();
      this.reports.add(r);
    }
    createCommonSettingsPanel();
    
    // The scheduler form sits below the common fields and takes 110 pixels, so curTop is advanced
    // by hand before the destination row is added.
    this.schedulerPanel = new Form_Scheduler(this.prefix, this.curTop, this.devInfo);
    add(this.schedulerPanel.getPanel());
    this.schedulerPanel.setVisibility(true);
    this.curTop += 110;
    
    createFileSourceOption();
    
    // Both destination forms share the same y position; only one is made visible, chosen from the
    // saved file location at the end of init.
    this.localFilePanel = new Form_LocalFile(this.prefix, this.curTop, this.devInfo);
    add(this.localFilePanel.getPanel());
    
    this.ftpFilePanel = new Form_FtpFile(this.prefix, this.curTop, this.devInfo);
    add(this.ftpFilePanel.getPanel());
    
    // Runs for new devices too, so a new entry starts with CSV when no format is stored.
    this.cmbOutputFormat.setSelectedItem(this.devInfo.getValue(this.prefix + "_OUTPUT_FORMAT", "CSV"));
    if (!this.bNew)
    {
      this.txtCompId.setText(this.devInfo.getValue(this.prefix + "_COMP_ID", ""));
      // Records the loaded text as the baseline before the caret listeners are attached, so
      // filling the fields here does not clear the report list.
      this.currCompId = this.txtCompId.getText();
      this.txtUserLogin.setText(this.devInfo.getValue(this.prefix + "_USER_LOGIN", ""));
      this.currUserLogin = this.txtUserLogin.getText();
      this.pwdUserPassword.setText(this.devInfo.getValue(this.prefix + "_USER_PASSWORD", ""));
      this.currUserPassword = new String(this.pwdUserPassword.getPassword());
      
      // Selects the saved report placeholder, the only item in the combo box at this point.
      this.cmbReportsAvailable.setSelectedIndex(0);
      this.txtOutputSaveName.setText(this.devInfo.getValue(this.prefix + "_OUTPUT_SAVE_NAME", ""));
      
      this.localFilePanel.getValues();
      this.ftpFilePanel.getValues();
    }
    this.schedulerPanel.getValues();
    
    // A changed company name invalidates the fetched list, because the list came from that
    // company's endpoint; the emptied combo box makes doSave fail until the user fetches again.
    this.txtCompId.addCaretListener(new CaretListener()
    {
      public void caretUpdate(CaretEvent evt)
      {
        if (!GUI_ExportReport_Settings.this.txtCompId.getText().equals(GUI_ExportReport_Settings.this.currCompId))
        {
          GUI_ExportReport_Settings.this.cmbReportsAvailable.removeAllItems();
          GUI_ExportReport_Settings.this.cmbReportsAvailable.setSelectedIndex(-1);
          GUI_ExportReport_Settings.this.currCompId = GUI_ExportReport_Settings.this.txtCompId.getText();
        }
      }
    });
    this.txtUserLogin.addCaretListener(new CaretListener()
    {
      public void caretUpdate(CaretEvent evt)
      {
        if (!GUI_ExportReport_Settings.this.txtUserLogin.getText().equals(GUI_ExportReport_Settings.this.currUserLogin))
        {
          GUI_ExportReport_Settings.this.cmbReportsAvailable.removeAllItems();
          GUI_ExportReport_Settings.this.cmbReportsAvailable.setSelectedIndex(-1);
          GUI_ExportReport_Settings.this.currUserLogin = GUI_ExportReport_Settings.this.txtUserLogin.getText();
        }
      }
    });
    this.pwdUserPassword.addCaretListener(new CaretListener()
    {
      public void caretUpdate(CaretEvent evt)
      {
        if (!new String(GUI_ExportReport_Settings.this.pwdUserPassword.getPassword()).equals(GUI_ExportReport_Settings.this.currUserPassword))
        {
          GUI_ExportReport_Settings.this.cmbReportsAvailable.removeAllItems();
          GUI_ExportReport_Settings.this.cmbReportsAvailable.setSelectedIndex(-1);
          GUI_ExportReport_Settings.this.currUserPassword = new String(GUI_ExportReport_Settings.this.pwdUserPassword.getPassword());
        }
      }
    });
    // Any stored value other than LOCAL, including FTP, shows the FTP form and selects its button.
    this.fileLocation = this.devInfo.getValue(this.prefix + "_FILE_LOCATION", "LOCAL");
    if (this.fileLocation.equals("LOCAL"))
    {
      this.localFileButton.setSelected(true);
      this.ftpFilePanel.setVisibility(false);
      this.localFilePanel.setVisibility(true);
    }
    else
    {
      this.localFilePanel.setVisibility(false);
      this.ftpFilePanel.setVisibility(true);
      this.localFileButton.setSelected(false);
      this.ftpFileButton.setSelected(true);
    }
  }
  
  /**
   * Checks every field instead of stopping at the first failure, so all bad fields are marked at
   * once; nothing is written unless all checks pass.
   */
  public boolean doSave()
  {
    boolean bOK = true;
    if (MWUtils.isBlank(this.txtCompId.getText()))
    {
      bOK = false;
      this.txtCompId.setBackground(Color.YELLOW);
    }
    else
    {
      this.txtCompId.setBackground(Color.WHITE);
    }
    if (MWUtils.isBlank(this.txtUserLogin.getText()))
    {
      bOK = false;
      this.txtUserLogin.setBackground(Color.YELLOW);
    }
    else
    {
      this.txtUserLogin.setBackground(Color.WHITE);
    }
    if (MWUtils.isBlank(new String(this.pwdUserPassword.getPassword())))
    {
      bOK = false;
      this.pwdUserPassword.setBackground(Color.YELLOW);
    }
    else
    {
      this.pwdUserPassword.setBackground(Color.WHITE);
    }
    if (this.cmbReportsAvailable.getSelectedIndex() < 0)
    {
      bOK = false;
      this.cmbReportsAvailable.setBackground(Color.YELLOW);
    }
    else
    {
      this.cmbReportsAvailable.setBackground(Color.WHITE);
    }
    if (MWUtils.isBlank(this.txtOutputSaveName.getText()))
    {
      bOK = false;
      this.txtOutputSaveName.setBackground(Color.YELLOW);
    }
    else
    {
      this.txtOutputSaveName.setBackground(Color.WHITE);
    }
    if (this.cmbOutputFormat.getSelectedIndex() < 0)
    {
      bOK = false;
      this.cmbOutputFormat.setBackground(Color.YELLOW);
    }
    else
    {
      this.cmbOutputFormat.setBackground(Color.WHITE);
    }
    // Only the form for the chosen destination is checked, so an incomplete form for the other
    // destination does not block saving.
    if (this.localFileButton.isSelected())
    {
      if (!this.localFilePanel.checkValues()) {
        bOK = false;
      }
    }
    else if (!this.ftpFilePanel.checkValues()) {
      bOK = false;
    }
    if (!this.schedulerPanel.checkValues()) {
      bOK = false;
    }
    if (bOK)
    {
      this.devInfo.setValue(this.prefix + "_COMP_ID", this.txtCompId.getText());
      this.devInfo.setValue(this.prefix + "_USER_LOGIN", this.txtUserLogin.getText());
      this.devInfo.setValue(this.prefix + "_USER_PASSWORD", new String(this.pwdUserPassword.getPassword()));
      // The selected index was checked above, so the selected item here is a ReportDescriptor and
      // not null.
      ReportDescriptor r = (ReportDescriptor)this.cmbReportsAvailable.getSelectedItem();
      this.devInfo.setValue(this.prefix + "_REPORT_ID", r.getId());
      // Stores the display name so a later init can rebuild the placeholder without contacting the
      // server.
      this.devInfo.setValue(this.prefix + "_REPORT_NAME", r.toString());
      this.devInfo.setValue(this.prefix + "_OUTPUT_SAVE_NAME", this.txtOutputSaveName.getText());
      this.devInfo.setValue(this.prefix + "_OUTPUT_FORMAT", this.cmbOutputFormat.getSelectedItem().toString());
      
      // All three sub-forms are asked to write their values, including the destination form that
      // is not selected.
      this.schedulerPanel.writeValues();
      this.localFilePanel.writeValues();
      this.ftpFilePanel.writeValues();
      if (this.localFileButton.isSelected()) {
        this.devInfo.setValue(this.prefix + "_FILE_LOCATION", "LOCAL");
      } else {
        this.devInfo.setValue(this.prefix + "_FILE_LOCATION", "FTP");
      }
    }
    else
    {
      // Audible signal only; the yellow backgrounds set above show which fields failed.
      Toolkit.getDefaultToolkit().beep();
    }
    return bOK;
  }
  
  /**
   * Lays out rows 25 pixels apart with labels at x 5 and inputs at x 200: header at y 5, company
   * 30, login 55, password 80, checkbox 105, fetch button and report list 130, save name 155,
   * format 180, leaving curTop at 205.
   */
  protected void createCommonSettingsPanel()
  {
    int labelWidth = 200;
    
    int curTopLocal = 5;
    
    JLabel requiresSOAPHeader = new JLabel("Requires Premium Feature: Web Services (SOAP)");
    requiresSOAPHeader.setSize(400, 20);
    requiresSOAPHeader.setLocation(5, curTopLocal);
    add(requiresSOAPHeader);
    
    curTopLocal += 25;
    JLabel compIDLabel = new JLabel("Company Short Name: ");
    compIDLabel.setSize(labelWidth, 20);
    compIDLabel.setLocation(5, curTopLocal);
    add(compIDLabel);
    this.txtCompId = new JTextField();
    this.txtCompId.setSize(100, 20);
    this.txtCompId.setLocation(labelWidth, curTopLocal);
    add(this.txtCompId);
    
    curTopLocal += 25;
    JLabel userLoginLabel = new JLabel("Run Report As Username: ");
    userLoginLabel.setSize(labelWidth, 20);
    userLoginLabel.setLocation(5, curTopLocal);
    add(userLoginLabel);
    this.txtUserLogin = new JTextField();
    this.txtUserLogin.setSize(100, 20);
    this.txtUserLogin.setLocation(labelWidth, curTopLocal);
    add(this.txtUserLogin);
    
    curTopLocal += 25;
    JLabel userPasswordLabel = new JLabel("Username Password: ");
    userPasswordLabel.setSize(labelWidth, 20);
    userPasswordLabel.setLocation(5, curTopLocal);
    add(userPasswordLabel);
    this.pwdUserPassword = new JPasswordField();
    this.pwdUserPassword.setSize(100, 20);
    this.pwdUserPassword.setLocation(labelWidth, curTopLocal);
    add(this.pwdUserPassword);
    
    curTopLocal += 25;
    int buttonWidth = 160;
    JLabel chkShowOthersLabel = new JLabel("Show Others' Reports:");
    chkShowOthersLabel.setSize(labelWidth, 20);
    chkShowOthersLabel.setLocation(5, curTopLocal);
    add(chkShowOthersLabel);
    this.chkShowOthers = new JCheckBox();
    this.chkShowOthers.setSize(20, 20);
    this.chkShowOthers.setLocation(labelWidth, curTopLocal);
    this.chkShowOthers.setSelected(false);
    add(this.chkShowOthers);
    
    curTopLocal += 25;
    JButton getAvailReports = new JButton("Get Available Reports");
    getAvailReports.setAlignmentX(0.0F);
    getAvailReports.setBounds(5, curTopLocal, buttonWidth, 20);
    add(getAvailReports);
    // Remembers the selected report's id so the same report can be selected again after the list
    // is refetched and sorted.
    getAvailReports.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        String selectedId = null;
        GUI_ExportReport_Settings.ReportDescriptor r = (GUI_ExportReport_Settings.ReportDescriptor)GUI_ExportReport_Settings.this.cmbReportsAvailable.getSelectedItem();
        if (r != null) {
          selectedId = r.getId();
        }
        GUI_ExportReport_Settings.this.cmbReportsAvailable.removeAllItems();
        GUI_ExportReport_Settings.this.cmbReportsAvailable.setSelectedIndex(-1);
        // A null return means the fetch failed and an error popup was already shown; the combo box
        // stays empty.
        GUI_ExportReport_Settings.this.reports = GUI_ExportReport_Settings.this.getAvailableReports();
        if (GUI_ExportReport_Settings.this.reports == null) {
          return;
        }
        Collections.sort(GUI_ExportReport_Settings.this.reports);
        int reportCount = 0;
        for (int i = 0; i < GUI_ExportReport_Settings.this.reports.size(); i++)
        {
          r = (GUI_ExportReport_Settings.ReportDescriptor)GUI_ExportReport_Settings.this.reports.get(i);
          // With the checkbox cleared only reports owned by My are added; reportCount counts added
          // items, so it equals the combo box size for the loop below.
          if (!GUI_ExportReport_Settings.this.chkShowOthers.isSelected())
          {
            if (r.isMine())
            {
              GUI_ExportReport_Settings.this.cmbReportsAvailable.addItem(r);
              reportCount++;
            }
          }
          else
          {
            GUI_ExportReport_Settings.this.cmbReportsAvailable.addItem(r);
            reportCount++;
          }
        }
        if (reportCount == 0)
        {
          GUI_ExportReport_Settings.this.errorPopup("Selected User Has No Reports Visible");
          GUI_ExportReport_Settings.this.cmbReportsAvailable.setSelectedIndex(-1);
          return;
        }
        if (selectedId != null)
        {
          boolean reportPresent = false;
          // Matches by id because the fetched descriptors are new objects; if the old report is
          // gone, or nothing was selected before, the selection is left empty so the user must
          // choose.
          for (int i = 0; i < reportCount; i++)
          {
            GUI_ExportReport_Settings.ReportDescriptor r2 = (GUI_ExportReport_Settings.ReportDescriptor)GUI_ExportReport_Settings.this.cmbReportsAvailable.getItemAt(i);
            if (r2.getId().equals(selectedId))
            {
              GUI_ExportReport_Settings.this.cmbReportsAvailable.setSelectedItem(r2);
              reportPresent = true;
              break;
            }
          }
          if (!reportPresent) {
            GUI_ExportReport_Settings.this.cmbReportsAvailable.setSelectedIndex(-1);
          }
        }
        else
        {
          GUI_ExportReport_Settings.this.cmbReportsAvailable.setSelectedIndex(-1);
        }
        GUI_ExportReport_Settings.this.infoPopup("Report List Downloaded Successfully", "");
      }
    });
    // Filled from this.reports, which in edit mode holds only the saved placeholder and for a new
    // device is empty.
    this.cmbReportsAvailable = new JComboBox();
    for (int i = 0; i < this.reports.size(); i++) {
      this.cmbReportsAvailable.addItem(this.reports.get(i));
    }
    this.cmbReportsAvailable.setSize(220, 20);
    this.cmbReportsAvailable.setLocation(labelWidth, curTopLocal);
    add(this.cmbReportsAvailable);
    
    curTopLocal += 25;
    JLabel outputSaveNameLabel = new JLabel("Output Save Name: ");
    outputSaveNameLabel.setSize(labelWidth, 20);
    outputSaveNameLabel.setLocation(5, curTopLocal);
    add(outputSaveNameLabel);
    this.txtOutputSaveName = new JTextField();
    this.txtOutputSaveName.setSize(200, 20);
    this.txtOutputSaveName.setLocation(labelWidth, curTopLocal);
    add(this.txtOutputSaveName);
    
    curTopLocal += 25;
    JLabel outputFormatLabel = new JLabel("Output Format: ");
    outputFormatLabel.setSize(labelWidth, 20);
    outputFormatLabel.setLocation(5, curTopLocal);
    add(outputFormatLabel);
    // These three texts are the only formats doSave can store; init selects the saved one by
    // matching its text.
    this.cmbOutputFormat = new JComboBox();
    this.cmbOutputFormat.addItem("CSV");
    this.cmbOutputFormat.addItem("TXT");
    this.cmbOutputFormat.addItem("XML");
    this.cmbOutputFormat.setSize(100, 20);
    this.cmbOutputFormat.setLocation(labelWidth, curTopLocal);
    add(this.cmbOutputFormat);
    
    curTopLocal += 25;
    this.curTop = curTopLocal;
  }
  
  /**
   * Places the Download to row at curTop: label at x 5, Local Directory label at 140, its button
   * at 240, FTP server label at 265, its button at 365, then moves curTop down 25.
   */
  protected void createFileSourceOption()
  {
    int labelWidth = 100;
    
    int curLeft = 5;
    JLabel fileLocationLabel = new JLabel("Download to: ");
    fileLocationLabel.setSize(140, 20);
    fileLocationLabel.setLocation(curLeft, this.curTop);
    add(fileLocationLabel);
    
    curLeft += 135;
    JLabel localFileLabel = new JLabel("Local Directory: ");
    localFileLabel.setSize(labelWidth, 20);
    // Right-aligned, so the labels sit flush against their radio buttons.
    localFileLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    localFileLabel.setLocation(curLeft, this.curTop);
    add(localFileLabel);
    
    curLeft += 100;
    this.localFileButton = new JRadioButton("localFile");
    this.localFileButton.setSize(20, 20);
    this.localFileButton.setLocation(curLeft, this.curTop);
    this.localFileButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        GUI_ExportReport_Settings.this.showFileUploadPanel("local");
      }
    });
    curLeft += 25;
    JLabel ftpFileLabel = new JLabel("FTP server: ");
    ftpFileLabel.setSize(labelWidth, 20);
    ftpFileLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    ftpFileLabel.setLocation(curLeft, this.curTop);
    add(ftpFileLabel);
    
    curLeft += 100;
    this.ftpFileButton = new JRadioButton("ftpFile");
    this.ftpFileButton.setSize(20, 20);
    this.ftpFileButton.setLocation(curLeft, this.curTop);
    this.ftpFileButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        GUI_ExportReport_Settings.this.showFileUploadPanel("ftp");
      }
    });
    // Putting both buttons in a ButtonGroup makes selecting one clear the other.
    this.saveLocation = new ButtonGroup();
    this.saveLocation.add(this.ftpFileButton);
    this.saveLocation.add(this.localFileButton);
    
    curLeft += 25;
    ButtonGroup fileLocationGroup = new ButtonGroup();
    fileLocationGroup.add(this.localFileButton);
    fileLocationGroup.add(this.ftpFileButton);
    
    add(localFileLabel);
    add(this.localFileButton);
    add(ftpFileLabel);
    add(this.ftpFileButton);
    
    this.curTop += 25;
  }
  
  /**
   * Called by the radio buttons; any text other than local or ftp leaves both forms as they are.
   */
  protected void showFileUploadPanel(String location)
  {
    if (location.equals("local"))
    {
      this.ftpFilePanel.setVisibility(false);
      this.localFilePanel.setVisibility(true);
    }
    else if (location.equals("ftp"))
    {
      this.localFilePanel.setVisibility(false);
      this.ftpFilePanel.setVisibility(true);
    }
  }
  
  // Escapes text so it can be placed safely inside an XML element.
  private static String escapeXml(String value)
  {
    // "&" must be replaced first; done later it would turn the "&lt;" just produced into
    // "&amp;lt;". For example, a<b&c becomes a&lt;b&amp;c.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
  }
  
  /**
   * Checks the three login fields, builds the SOAP envelope with the credentials in its header,
   * posts it to the company endpoint and parses the reply; each failure shows a popup and returns
   * null, which the fetch handler treats as a stop.
   */
  protected List getAvailableReports()
  {
    boolean missingInfo = false;
    StringBuffer msg = new StringBuffer(200);
    if (MWUtils.isBlank(this.txtCompId.getText()))
    {
      this.txtCompId.setBackground(Color.YELLOW);
      // Messages for missing fields are appended one after another into a single popup.
      msg.append("Company Short Name Required.");
      missingInfo = true;
    }
    else
    {
      this.txtCompId.setBackground(Color.WHITE);
    }
    if (MWUtils.isBlank(this.txtUserLogin.getText()))
    {
      this.txtUserLogin.setBackground(Color.YELLOW);
      msg.append("User Login Required.");
      missingInfo = true;
    }
    else
    {
      this.txtUserLogin.setBackground(Color.WHITE);
    }
    if (MWUtils.isBlank(new String(this.pwdUserPassword.getPassword())))
    {
      this.pwdUserPassword.setBackground(Color.YELLOW);
      msg.append("User Password Required.");
      missingInfo = true;
    }
    else
    {
      this.pwdUserPassword.setBackground(Color.WHITE);
    }
    if (missingInfo)
    {
      errorPopup(msg.toString());
      return null;
    }
    String username = this.txtUserLogin.getText();
    String password = new String(this.pwdUserPassword.getPassword());
    
    // Envelope text is built by hand; the credentials go through escapeXml, while reportCategory
    // and reportName are sent as empty elements.
    StringBuffer sb = new StringBuffer(2000);
    
    sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ta=\"http://saashr.com/ta\">\n");
    
    sb.append("  <soapenv:Header>\n");
    sb.append("    <Username>" + escapeXml(username) + "</Username>\n");
    sb.append("    <Password>" + escapeXml(password) + "</Password>\n");
    sb.append("  </soapenv:Header>\n");
    sb.append("  <soapenv:Body>\n");
    sb.append("    <ta:listAvailableReports>\n");
    sb.append("      <ta:version>1</ta:version>\n");
    sb.append("      <!--Optional:-->\n");
    sb.append("      <ta:reportCategory></ta:reportCategory>\n");
    sb.append("      <!--Optional:-->\n");
    sb.append("      <ta:reportName></ta:reportName>\n");
    sb.append("    </ta:listAvailableReports>\n");
    sb.append("  </soapenv:Body>\n");
    sb.append("</soapenv:Envelope>\n");
    
    String request = sb.toString();
    
    WebAppsConnection wac = this.hpMW.getWebAppsConnection();
    // Endpoint is the server URL, then /ta/, the company short name and .soap; for example company
    // acme gives the server URL followed by /ta/acme.soap.
    String url = wac.getServerURL() + "/ta/" + this.txtCompId.getText() + ".soap";
    URLConnection conn;
    try
    {
      conn = SOAPUtils.getConnection(url, this.mwPrefs);
    }
    catch (IOException e)
    {
      errorPopup("Error Opening Connection");
      return null;
    }
    try
    {
      SOAPUtils.sendSOAPReq(conn, request);
    }
    catch (IOException e)
    {
      errorPopup("Error Sending SOAP Request");
      return null;
    }
    File response;
    try
    {
      response = SOAPUtils.getSOAPResponse(conn);
      // A null file is treated as a login problem, so all three login fields are marked yellow.
      if (response == null)
      {
        this.txtUserLogin.setBackground(Color.YELLOW);
        this.pwdUserPassword.setBackground(Color.YELLOW);
        this.txtCompId.setBackground(Color.YELLOW);
        errorPopup("Empty Response Received, Check Login Information");
        return null;
      }
    }
    catch (IOException e)
    {
      errorPopup("Error Receiving SOAP Response");
      return null;
    }
    // The reply file is deleted after parsing, whether the parser returned a list or null.
    List tempReports = parseSOAPResponse(response);
    response.delete();
    return tempReports;
  }
  
  /**
   * Reads only the first line to catch a plain-text refusal, then reopens the file and parses it
   * as XML with SaxReportList; any I/O or SAX error shows its message and the method returns null.
   */
  protected List parseSOAPResponse(File soapOutput)
  {
    List reportList = null;
    try
    {
      BufferedReader br = new BufferedReader(new FileReader(soapOutput));
      String firstLine = br.readLine();
      br.close();
      // A reply whose first line is exactly Feature Not Enabled is reported as the feature being
      // off instead of being parsed as XML.
      if ("Feature Not Enabled".equals(firstLine))
      {
        errorPopup("SOAP Premium Feature Is Not Enabled.");
        return null;
      }
      FileInputStream fis = new FileInputStream(soapOutput);
      try
      {
        InputSource src = new InputSource(fis);
        SaxReportList reportListParser = new SaxReportList();
        // Requests the Xerces parser by class name; if that class cannot be loaded,
        // createXMLReader throws SAXException, which the catch below reports.
        XMLReader rdr = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
        // Do not resolve external entities or DTDs from the server response
        rdr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        rdr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        rdr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        rdr.setContentHandler(reportListParser);
        rdr.parse(src);
        // Returns the handler's list, which is empty rather than null when the reply has no
        // reportInfo elements; the fetch handler then reports that no reports are visible.
        reportList = reportListParser.getReportsAvailable();
      }
      finally
      {
        // Closed in finally so the stream is released even when parsing throws.
        fis.close();
      }
    }
    catch (FileNotFoundException e)
    {
      errorPopup(e.getMessage());
    }
    catch (IOException e)
    {
      errorPopup(e.getMessage());
    }
    catch (SAXException e)
    {
      errorPopup(e.getMessage());
    }
    return reportList;
  }
  
  /**
   * Shows a modal dialog over this panel; the calling code continues only after the user closes
   * it.
   */
  public void errorPopup(String msg)
  {
    // The title is the same for every error this panel shows.
    JOptionPane.showMessageDialog(this, msg, "Error Retrieving Reports", JOptionPane.ERROR_MESSAGE);
  }
  
  /**
   * Called with an empty title after a successful fetch.
   */
  public void infoPopup(String msg, String title)
  {
    JOptionPane.showMessageDialog(this, msg, title, JOptionPane.INFORMATION_MESSAGE);
  }
}

/*
 * Shows a modal dialog for one preference, the maximum log size in MB. The constructor must call
 * createMainPanel before setup: createMainPanel creates txtLogSize and places btnSave, and setup
 * then fills the field from preferences and wires Save. Saving reads the field, raises anything
 * under 10 to 10, stores the value, logs the save, prunes old log files and closes the dialog.
 */
package zeyt.mw;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class GUI_ExtraSettings extends JDialog
{

	protected HandPunchMW hpMW;
	
  public GUI_ExtraSettings(JFrame parent, String title, HandPunchMW hpMW)
  {
  	super(parent, title, true);
		this.hpMW = hpMW;

    mainPanel = new JPanel(null);
    
    // The height of 355 sizes the panel and the window and sets the offsets of the inner boxes and
    // the Save button.
    int height = 195 + 160;
    mainPanel.setSize(420, height);
    this.getContentPane().add(mainPanel);

    createMainPanel(height);
    
    setup();

    this.addWindowListener(new CloseWindowListener());

    this.setSize(420, height);
    this.setResizable(false);
  }

  protected JPanel mainPanel;
  protected JTextField txtLogSize;
  
  /**
   * The button is created when the field is initialised so createMainPanel can position it. setup
   * later gives it its text and listener.
   */
  protected JButton btnSave = new JButton();
  
  protected void setup() {
  	
  	btnSave.setText("Save Settings");
  	btnSave.addActionListener(new ActionListener() {
  		public void actionPerformed(ActionEvent evt) {
  			doSave();
  		}
  	});
  	
  	txtLogSize.setText(""+hpMW.getPreferences().getMaxSizeOfLogsInMB());
  	
  }
  
  protected void doSave() {
  	// 10 is the fallback passed to MWUtils.parseInt. Any result below 10, such as 0 or -5, is
  	// stored as 10.
  	int logSize = MWUtils.parseInt(txtLogSize.getText(), 10);
  	if (logSize < 10) {
  		logSize = 10;
  	}
  	hpMW.getPreferences().setMaxSizeOfLogsInMB(logSize);

  	hpMW.getLog().log("Extra Settings", "Saved.");
  	// Old logs are pruned right after the new limit is stored.
  	hpMW.getLog().deleteOldLogFiles();

  	dispose();
  }

  protected void createMainPanel(int height)
  {
  	JPanel settingsBorderBoxBorder = new JPanel(null);
  	String title = "Settings";
  	settingsBorderBoxBorder.setBorder(new CompoundBorder(new TitledBorder(null, title,
        TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
    // With height 355 the border box is 390x265 at (10,10), the scroll box is 370x235 at (10,20),
    // and Save sits at y=285.
    settingsBorderBoxBorder.setSize(390, height - 90);
    settingsBorderBoxBorder.setLocation(10, 10);

    mainPanel.add(settingsBorderBoxBorder);

    JPanel settingsBorderBox = new JPanel(null);
    settingsBorderBox.setSize(370, height - 120);
    settingsBorderBox.setLocation(0, 0);
    settingsBorderBox.setLayout(null);
    // The preferred height of 550 is taller than the 235-pixel scroll box, so the viewport scrolls
    // vertically even with the single row.
    settingsBorderBox.setPreferredSize(new Dimension(330, 550));

    JScrollPane scrollBox = new JScrollPane(settingsBorderBox);
    settingsBorderBoxBorder.add(scrollBox);
    scrollBox.setSize(370, height - 120);
    scrollBox.setLocation(10, 20);


    btnSave.setSize(160, 25);
    btnSave.setLocation(120, height - 70);
    mainPanel.add(btnSave);

    txtLogSize = new JTextField();

    // The one row places the label at x=5 with width 120 and the text field at x=130.
    int curTop = 5;
    int labelWidth = 120;
    JLabel logSizeLabel = new JLabel("Max Log Size (MB): ");
    logSizeLabel.setSize(labelWidth, 20);
    logSizeLabel.setLocation(5, curTop);
    settingsBorderBox.add(logSizeLabel);
    txtLogSize.setSize(40, 20);
    txtLogSize.setLocation(labelWidth + 10, curTop);
    settingsBorderBox.add(txtLogSize);

  }

  class CloseWindowListener extends WindowAdapter
  {
  	public void windowClosing(WindowEvent evt)
    {
      dispose();
    }
  }
}

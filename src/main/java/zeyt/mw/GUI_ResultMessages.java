/*
 * Shows a modal read-only dialog listing label/value pairs in a scrolling panel. Each element of
 * the data list must be a String array holding the label at index 0 and the value at index 1. Rows
 * sit 25 pixels apart, and the caller sets the label column's width.
 */
package zeyt.mw;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class GUI_ResultMessages extends JDialog
{
	private static final long serialVersionUID = -7513729570025000712L;
	
	/**
	 * Must be non-null, because createMainPanel reads its size and casts each element to String[].
	 */
	protected List myData;
	protected int labelWidth = 45;
	
  public GUI_ResultMessages(Dialog parent, String title, List data, int lWidth)
  {
  	super(parent, title, true);

  	myData = data;
  	// The caller's width replaces the default of 45 before createMainPanel runs, so every row uses
  	// it.
  	labelWidth = lWidth;
  	
    mainPanel = new JPanel(null);
    
    int height = 195 + 160;
    mainPanel.setSize(420, height);
    this.getContentPane().add(mainPanel);

    createMainPanel(height);
    
    this.addWindowListener(new CloseWindowListener());

    this.setSize(420, height);
    this.setResizable(false);
  }

  protected JPanel mainPanel;
  
  protected void createMainPanel(int height)
  {
  	JPanel settingsBorderBoxBorder = new JPanel(null);
  	String title = "Information";
  	settingsBorderBoxBorder.setBorder(new CompoundBorder(new TitledBorder(null, title,
        TitledBorder.LEFT, TitledBorder.TOP), new EmptyBorder(5, 5, 5, 5)));
    settingsBorderBoxBorder.setSize(390, height - 60);
    settingsBorderBoxBorder.setLocation(10, 10);

    mainPanel.add(settingsBorderBoxBorder);

    JPanel settingsBorderBox = new JPanel(null);
    settingsBorderBox.setSize(370, height - 90);
    settingsBorderBox.setLocation(0, 0);
    settingsBorderBox.setLayout(null);
    // The preferred height is 20 plus 25 per row. For example, 12 rows give 320, taller than the
    // 265-pixel scroll box, so a scrollbar appears.
    settingsBorderBox.setPreferredSize(new Dimension(330, 20 + 25 * myData.size()));

    JScrollPane scrollBox = new JScrollPane(settingsBorderBox);
    settingsBorderBoxBorder.add(scrollBox);
    scrollBox.setSize(370, height - 90);
    scrollBox.setLocation(10, 20);

    int curTop = 0;
    for (int i = 0; i < myData.size(); i++) {
    	// A non-array element throws ClassCastException, and an array with fewer than two entries
    	// throws ArrayIndexOutOfBoundsException.
    	String []s = (String [])myData.get(i);

    	addInfo(settingsBorderBox, s[0], s[1], curTop);
    	
    	curTop += 25;
    }

  }

  /**
   * The label gets ": " appended. The value label starts 10 pixels past the label width, at x=55
   * for a width of 45, and is 290 wide.
   */
  protected void addInfo(JPanel settingsBorderBox, String label, String value, int curTop) {
  	JLabel lblLeft = new JLabel(label+": ");
  	lblLeft.setSize(labelWidth, 20);
  	lblLeft.setLocation(10, curTop);
  	settingsBorderBox.add(lblLeft);
  	JLabel lblRight = new JLabel(value);
  	lblRight.setSize(290, 20);
  	lblRight.setLocation(labelWidth + 10, curTop);
  	settingsBorderBox.add(lblRight);
  }

  class CloseWindowListener extends WindowAdapter
  {
  	public void windowClosing(WindowEvent evt)
    {
      dispose();
    }
  }
}

/*
 * Builds a small panel with fixed positions that holds a required local file path, an optional
 * header file name and a Browse button, and moves both values between the text fields and the
 * device info. The device-info keys are prefixed by the field name. The constructor only stores
 * the prefix, the vertical offset and the device info. The widgets exist only after getPanel runs,
 * so getPanel must be called before getValues, checkValues, writeValues, setVisibility or clear.
 * getValues fills the fields from the device info, checkValues marks a blank file name in yellow,
 * and writeValues stores both fields back.
 */
package zeyt.mw.terms.upload.forms;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWUtils;

public class Form_LocalFile extends JPanel{

	private static final long serialVersionUID = -3871778368527282549L;

	// Device info.
	protected MWDeviceInfo devInfo;
	protected String fieldName;
	
	protected JTextField localFileName;
	protected JTextField headerFileName;
	
	protected JPanel localFilePanel;
	protected int curTop;
	
	
	public Form_LocalFile(final String field, final int top, final MWDeviceInfo _devInfo){
		super();
		
		init(field, top, _devInfo);
	}

	/**
	 * Stores the key prefix, the panel's top offset and the device info; nothing is built here, so
	 * the widget fields stay null until getPanel.
	 */
	protected void init(String field, int top, MWDeviceInfo _devInfo){
		this.fieldName = field;
		this.curTop = top;
		this.devInfo = _devInfo;
	}
	
	/**
	 * Creates a new panel on every call and points the shared fields at its widgets, so widgets
	 * from an earlier call are no longer read or written.
	 */
	public JPanel getPanel(){
		
		int labelWidth = 140;
		int curTopLocal = 5;
		
		
		
		// Local file panel
		localFilePanel = new JPanel();
		localFilePanel.setSize(450, 250);
		localFilePanel.setLocation(0, curTop);
		
		curTopLocal += 25;
		// Header File Name
		JLabel headerNameLabel = new JLabel("Header File Name: ");
		headerNameLabel.setSize(labelWidth, 20);
		headerNameLabel.setLocation(5, curTopLocal);
		localFilePanel.add(headerNameLabel);
		
		headerFileName = new JTextField();
		headerFileName.setSize(200, 20);
		headerFileName.setLocation(labelWidth, curTopLocal);
		localFilePanel.add(headerFileName);
		
		JLabel headerNameOptionalLabel = new JLabel("(Optional)");
		headerNameOptionalLabel.setSize(labelWidth, 20);
		// Placed at 140 + 205 = 345, five pixels past the 200-wide field that ends at 340; the
		// Browse button on the next row uses the same column.
		headerNameOptionalLabel.setLocation(labelWidth + 205, curTopLocal);
		localFilePanel.add(headerNameOptionalLabel);
		
		
		curTopLocal += 25;
		// File Name
		JLabel fileNameLabel = new JLabel("File Name: ");
		fileNameLabel.setSize(labelWidth, 20);
		fileNameLabel.setLocation(5, curTopLocal);
		localFilePanel.add(fileNameLabel);
		
		localFileName = new JTextField();
		localFileName.setSize(200, 20);
		localFileName.setLocation(labelWidth, curTopLocal);
		localFilePanel.add(localFileName);
	
		final JFileChooser fileChooser = new JFileChooser();
		
		JButton browseButton = new JButton("Browse");
		browseButton.setSize(80, 20);
		browseButton.setLocation(labelWidth + 205, curTopLocal);
		browseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				String previousFilename = localFileName.getText();
				// Opens the chooser near the current entry: a path that is not a directory falls
				// back to its parent, and a bare name with no parent gives null, which leaves the
				// chooser's directory unchanged.
				if(!MWUtils.isBlank(previousFilename)){
					File file = new File(previousFilename);
					if (!file.isDirectory())
						file = file.getParentFile();
					
					if (file != null){
						fileChooser.setCurrentDirectory(file);
					}
				}
				
				
				int returnVal = fileChooser.showOpenDialog(Form_LocalFile.this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
				    String filename = fileChooser.getSelectedFile().getAbsolutePath();
				    localFileName.setText(filename);
				}
			}
		});
		localFilePanel.add(browseButton);
		
		curTopLocal += 25;

		// With no layout manager, the sizes and locations set above are used exactly as given.
		localFilePanel.setLayout(null);
		
		return localFilePanel;
	}

	// Get values from MWD
	public void getValues(){
		
		// Each key is the prefix plus a suffix, so field "X" reads "X_FILE_NAME" and
		// "X_HEADER_FILE_NAME"; an absent key gives an empty field.
		localFileName.setText(devInfo.getValue(fieldName + "_FILE_NAME", ""));
		headerFileName.setText(devInfo.getValue(fieldName + "_HEADER_FILE_NAME", ""));
		
	}
	// Check values
	public boolean checkValues(){
		boolean ok = true;
		
		if (MWUtils.isBlank(localFileName.getText())){
			ok = false;
			localFileName.setBackground(Color.YELLOW);
		}
		else{
			localFileName.setBackground(Color.WHITE);
		}	
		
		return ok;
	}
	
	// Write Values to MWD
	public void writeValues(){
		devInfo.setValue(fieldName + "_FILE_NAME", localFileName.getText());
		devInfo.setValue(fieldName + "_HEADER_FILE_NAME", headerFileName.getText());
	}
	
	public void setVisibility(boolean visible){
		this.localFilePanel.setVisible(visible);
	}
	
	public void clear(){
		localFileName.setText("");
	}
}

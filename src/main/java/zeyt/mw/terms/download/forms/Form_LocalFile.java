/*
 * Swing panel for choosing the local directory where files are saved, stored in devInfo under
 * fieldName + "_SAVE_DIRECTORY", which PayrollFile reads for "PAYROLLDOWNLOAD". getPanel must run
 * first to create the text field and Browse button. getValues then loads the setting, checkValues
 * requires a non-blank value and writeValues stores it back.
 */
package zeyt.mw.terms.download.forms;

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

public class Form_LocalFile
extends JPanel
{
	protected MWDeviceInfo devInfo;
	protected String fieldName;

	protected JFileChooser fileChooser;
	protected JTextField localDirectoryName;

	protected JPanel localFilePanel;

	protected int curTop;

	public Form_LocalFile(String field, int top, MWDeviceInfo _devInfo)
	{
		init(field, top, _devInfo);
	}

	protected void init(String field, int top, MWDeviceInfo _devInfo)
	{
		fieldName = field;
		curTop = top;
		devInfo = _devInfo;
	}

	/**
	 * Builds new components on each call. Unlike the FTP panel, this one is visible by default.
	 */
	public JPanel getPanel()
	{
		int labelWidth = 200;
		int curTopLocal = 5;

		localFilePanel = new JPanel();
		localFilePanel.setSize(400, 250);
		localFilePanel.setLocation(0, curTop);

		JLabel fileNameLabel = new JLabel("Save Directory Name: ");
		fileNameLabel.setSize(labelWidth, 20);
		fileNameLabel.setLocation(5, curTopLocal);
		localFilePanel.add(fileNameLabel);

		localDirectoryName = new JTextField();
		localDirectoryName.setSize(200, 20);
		localDirectoryName.setLocation(labelWidth, curTopLocal);
		localFilePanel.add(localDirectoryName);
		curTopLocal += 25;

		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		JButton browseButton = new JButton("Browse");
		browseButton.setSize(80, 20);
		browseButton.setLocation(labelWidth, curTopLocal);
		// Opens the chooser at the typed path, or at its parent if the path is not an existing
		// directory; a bare name such as "payroll" has no parent, so the chooser keeps its default
		// location.
		browseButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					String previousFilename = localDirectoryName.getText();

					if (!MWUtils.isBlank(previousFilename))
					{
						File file = new File(previousFilename);
						if (!file.isDirectory())
						{
							file = file.getParentFile();
						}
						if(file != null)
						{
							fileChooser.setCurrentDirectory(file);
						}
					}

					// Only an approved choice replaces the text, so cancelling leaves it
					// unchanged.
					int returnVal = fileChooser.showOpenDialog(Form_LocalFile.this);
					if(returnVal == JFileChooser.APPROVE_OPTION)
					{
						String filename = fileChooser.getSelectedFile().getAbsolutePath();
						localDirectoryName.setText(filename);
					}
				}
			});
		localFilePanel.add(browseButton);
		curTopLocal += 25;

		localFilePanel.setLayout(null);

		return localFilePanel;
	}
	
	public void getValues()
	{
		localDirectoryName.setText(
			devInfo.getValue(fieldName + "_SAVE_DIRECTORY", ""));
	}
	
	/**
	 * Only checks that the value is non-blank; whether the directory exists is not checked.
	 */
	public boolean checkValues()
	{
		boolean ok = true;

		if (MWUtils.isBlank(localDirectoryName.getText()))
		{
			ok = false;
			localDirectoryName.setBackground(Color.YELLOW);
		}
		else
		{
			localDirectoryName.setBackground(Color.WHITE);
		}

		return ok;
	}
	
	public void writeValues()
	{
		devInfo.setValue(fieldName + "_SAVE_DIRECTORY",
									localDirectoryName.getText());
	}
	
	public void setVisibility(boolean visible)
	{
		localFilePanel.setVisible(visible);
	}

	public void clear()
	{
		localDirectoryName.setText("");
	}
}

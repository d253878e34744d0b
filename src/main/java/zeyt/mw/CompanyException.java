/*
 * Holds the named values of one company exception (a name plus yes and no labels, stored under
 * "Name", "Yes" and "No") and persists them line by line to
 * companyexceptions/CompanyException<id>.dat. lastUpdated moves only when a byte value actually
 * changes. fileLastModified records the file's timestamp after each successful save or load, and
 * the collection class uses it to purge stale files. Ordering is by name, then id.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

import zeyt.util.Util;

public class CompanyException implements Comparable {

	protected HashMap values = new HashMap();
	public long lastUpdated = -1;

	protected long myId;

	public CompanyException(long id) {
		myId = id;
	}
	
	public long getId() {
		return myId;
	}
	
	/**
	 * Goes through the byte-array overload, so setting the same name twice leaves lastUpdated
	 * alone.
	 */
	public void setName(String name) {
		addValue("Name", name.getBytes());
	}
	public String getName() {
		return getValue("Name");
	}
	public void setYesLabel(String label) {
		addValue("Yes", label.getBytes());
	}
	public String getYesLabel() {
		return getValue("Yes");
	}
	public void setNoLabel(String label) {
		addValue("No", label.getBytes());
	}
	public String getNoLabel() {
		return getValue("No");
	}
	
	public String getValue(String key) {
		byte[] data = (byte[]) values.get(key);
		if (data == null)
			return null;
		return new String(data);
	}
	
	/**
	 * Compares with the stored array via MWUtils.equals and stamps lastUpdated only on a
	 * difference; the new array is stored either way.
	 */
	public void addValue(String valueName, byte[] _data) {
		byte[] oldData = (byte[]) values.get(valueName);
		if (!MWUtils.equals(oldData, _data)) {
			lastUpdated = System.currentTimeMillis();
		}
		values.put(valueName, _data);
	}

	/**
	 * Unlike the byte-array overload, this stamps lastUpdated even when the text is unchanged.
	 */
	public void addValue(String valueName, String _data) {
		lastUpdated = System.currentTimeMillis();
		addValue(valueName, _data.getBytes());
	}
	
	public long getLastUpdated() {
		return lastUpdated;
	}
	
	public boolean saveToFile() {
		if (myId == -1)
			return false;
		try {
			File rootDir = new File("companyexceptions");
			rootDir.mkdirs();
			File f = new File(rootDir, "CompanyException" + myId + ".dat");
			PrintWriter writer = new PrintWriter (new FileWriter(f));
			Iterator itr = values.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				byte[] data = (byte[]) values.get(key);
				writer.write(key);
				writer.write("=");
				writer.write(MWUtils.getHexString(data));
				writer.println();
			}
			writer.close();
			if (writer.checkError())
				return false;
			// Only set after a clean write, so a failed save keeps the previous timestamp.
			fileLastModified = f.lastModified();
			return true;
		} catch (Exception ex) {}
		return false;
	}
	
	public boolean loadFromFile() {
		if (myId == -1)
			return false;
		try {
			File rootDir = new File("companyexceptions");
			rootDir.mkdirs();
			File f = new File(rootDir, "CompanyException" + myId + ".dat");
			try (BufferedReader reader = new BufferedReader (new FileReader(f))) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					// The key is the text before the first "="; lines without one are skipped, and
					// values merge into the current map.
					int indx = line.indexOf("=");
					if (indx != -1) {
						String key = line.substring(0, indx);
						String val = line.substring(indx+1);
						values.put(key, MWUtils.getHexByteArray(val));
					}
				}
			}
			fileLastModified = f.lastModified();
			return true;
		} catch (Exception ex) {}
		return false;
	}

	protected long fileLastModified = -1;
	public long getFileLastModified() { return fileLastModified; }
	
	public boolean deleteFile() {
		if (myId == -1)
			return false;
		File rootDir = new File("companyexceptions");
		rootDir.mkdirs();
		File f = new File(rootDir, "CompanyException" + myId + ".dat");
		if (!f.exists())
			return false;
		f.delete();
		return true;
	}

	public int compareTo(Object o) {
		CompanyException other = (CompanyException) o;
		// Names decide first via Util.compare; equal names fall back to the id.
		int ret = Util.compare(getName(), other.getName());
		if (ret != 0)
			return ret;
		return Util.compare(myId, other.myId);
	}
	
	public String toString() {
		return myId + "";
	}
	
}

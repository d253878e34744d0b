/*
 * Stores named byte-array values for one company id and persists them as one "key=encoded bytes"
 * line each in companies/Company<id>.dat. An id of -1 is never saved, loaded or deleted.
 * lastUpdated records the time of the last addValue call; loading from file does not change it.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

public class Company implements Comparable {

	protected HashMap values = new HashMap();
	public long lastUpdated = -1;

	protected long myId;

	public Company(long id) {
		myId = id;
	}
	
	public long getId() {
		return myId;
	}
	
	public String getValue(String key) {
		byte[] data = (byte[]) values.get(key);
		if (data == null)
			return null;
		return new String(data);
	}
	
	/**
	 * Stamps lastUpdated on every call, even when the value is unchanged.
	 */
	public void addValue(String valueName, byte[] _data) {
		lastUpdated = System.currentTimeMillis();
		values.put(valueName, _data);
	}

	public void addValue(String valueName, String _data) {
		lastUpdated = System.currentTimeMillis();
		values.put(valueName, _data.getBytes());
	}

	public long getLastUpdated() {
		return lastUpdated;
	}
	
	public boolean saveToFile() {
		if (myId == -1)
			return false;
		try {
			File rootDir = new File("companies");
			rootDir.mkdirs();
			PrintWriter writer = new PrintWriter (new FileWriter(new File(rootDir, "Company" + myId + ".dat")));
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
			// PrintWriter swallows IO errors, so checkError after close is how a failed write is
			// detected.
			if (writer.checkError())
				return false;
			return true;
		} catch (Exception ex) {}
		return false;
	}
	
	public boolean loadFromFile() {
		if (myId == -1)
			return false;
		try {
			File rootDir = new File("companies");
			rootDir.mkdirs();
			try (BufferedReader reader = new BufferedReader (new FileReader(new File(rootDir, "Company" + myId + ".dat")))) {
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Splits at the first "=", so a key cannot contain "=" while the encoded value
					// may; lines without one are ignored, and entries are merged into the existing
					// map rather than replacing it.
					int indx = line.indexOf("=");
					if (indx != -1) {
						String key = line.substring(0, indx);
						String val = line.substring(indx+1);
						values.put(key, MWUtils.getHexByteArray(val));
					}
				}
			}
			return true;
		} catch (Exception ex) {}
		return false;
	}

	public boolean deleteFile() {
		if (myId == -1)
			return false;
		File rootDir = new File("companies");
		rootDir.mkdirs();
		File f = new File(rootDir, "Company" + myId + ".dat");
		// Returns true whenever the file existed, whether or not delete succeeded.
		if (!f.exists())
			return false;
		f.delete();
		return true;
	}

	public int compareTo(Object o) {
		return (int) (myId - ((Company)o).myId);
	}
	
	public String toString() {
		return myId + "";
	}
	
}

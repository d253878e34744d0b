package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * One message to the WebApps server: a type and named values kept as bytes. A queued message is
 * kept in ./Message<id>.dat (the type on the first line, then one key=HEX line per value) until
 * the server has it.
 */
public class Message implements Comparable {

	protected HandPunchMW hpMW;
	protected String type;
	protected long id = -1;
	protected int tries = 0;
	protected HashMap data = new HashMap();

	public Message(HandPunchMW hp, String _type) {
		hpMW = hp;
		type = _type;
	}

	public String getType() {
		return type;
	}

	public long getId() {
		return id;
	}

	public void setId(long l) {
		id = l;
	}

	public void addValue(String key, String val) {
		addValue(key, val == null ? null : val.getBytes());
	}

	public void addValue(String key, byte[] val) {
		data.put(key, val);
	}

	public HashMap getData() {
		return data;
	}

	public void sendingMessage() {
		tries++;
	}

	public void resetTries() {
		tries = 0;
	}

	protected File getFile() {
		return new File("Message" + id + ".dat");
	}

	public boolean saveToFile() {
		try {
			PrintWriter out = new PrintWriter(new FileWriter(getFile()));
			out.println(type);
			Iterator itr = data.keySet().iterator();
			while (itr.hasNext()) {
				String key = (String) itr.next();
				out.println(key + "=" + MWUtils.getHexString((byte[]) data.get(key)));
			}
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean loadFromFile() {
		try {
			BufferedReader in = new BufferedReader(new FileReader(getFile()));
			try {
				type = in.readLine();
				String line;
				while ((line = in.readLine()) != null) {
					int indx = line.indexOf('=');
					if (indx != -1) data.put(line.substring(0, indx), MWUtils.getHexByteArray(line.substring(indx + 1)));
				}
			} finally {
				in.close();
			}
			return type != null;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean deleteFile() {
		return getFile().delete();
	}

	public int compareTo(Object o) {
		return Long.compare(id, ((Message) o).id);
	}

	/**
	 * Type, id, tries and the value names, with the length of each value, not its content.
	 */
	public String toExtString() {
		StringBuffer sb = new StringBuffer(toString());
		Iterator itr = new TreeSet(data.keySet()).iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			byte[] b = (byte[]) data.get(key);
			sb.append(' ').append(key).append('[').append(b == null ? 0 : b.length).append(']');
		}
		return sb.toString();
	}

	public String toString() {
		return type + "#" + id + " (tries: " + tries + ")";
	}
}

/*
 * Keeps an in-memory map of TranzDevInfo objects that mirrors the files in companies/. The
 * constructor rebuilds the map from those files. newTranzDevInfo adds both a file and a map entry,
 * and purgeOldTranzDevInfos removes both together. Every map access goes through synchronized
 * methods.
 */
package zeyt.mw;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Cache of the Tranz330 terminals' programming data, one companies/TranzDevInfo<comp>_<serial>.dat
 * file each, keyed by "<comp>_<serial>".
 */
public class TranzDevInfos {

	protected MWPreferences mwPrefs = null;
	protected MWLogger mwLog = null;

	private Map tranzDevInfos = new HashMap();

	public TranzDevInfos(MWLogger mwLogger, MWPreferences mwPreferences) {
		mwLog = mwLogger;
		mwPrefs = mwPreferences;

		File[] listOfFiles = new File("companies").listFiles();
		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
			String name = listOfFiles[i].getName();
			int indx = name.indexOf('_');
			if (!name.startsWith("TranzDevInfo") || !name.endsWith(".dat") || indx == -1) continue;
			// Splitting at the first '_' turns "TranzDevInfo12_AB_C.dat" into comp "12" and serial
			// "AB_C". A serial may contain '_' but a comp may not.
			TranzDevInfo t = new TranzDevInfo(name.substring("TranzDevInfo".length(), indx), name.substring(indx + 1, name.length() - 4));
			// A file that fails to load stays on disk but is left out of the map.
			if (t.loadFromFile()) tranzDevInfos.put(t.getId(), t);
		}
		if (tranzDevInfos.size() > 0) {
			mwLog.log("TranzDevInfos", "WebApps: Recovered " + tranzDevInfos.size() + " TranzDevInfos");
		}
	}

	public synchronized TranzDevInfo getTranzDevInfo(long compId, String serialNum) {
		// This key must match the form returned by getId for the lookup to find entries added by
		// the constructor or by newTranzDevInfo.
		return (TranzDevInfo) tranzDevInfos.get(compId + "_" + serialNum);
	}

	public synchronized TranzDevInfo newTranzDevInfo(long compId, String serialNum) {
		TranzDevInfo t = new TranzDevInfo(compId, serialNum);
		t.saveToFile();
		// Map.put replaces any existing entry with the same id.
		tranzDevInfos.put(t.getId(), t);
		return t;
	}

	/**
	 * Drops every TranzDevInfo whose file name is not in fileNamesToKeep, with its file.
	 */
	public synchronized void purgeOldTranzDevInfos(Set fileNamesToKeep) {
		Iterator itr = tranzDevInfos.values().iterator();
		while (itr.hasNext()) {
			TranzDevInfo t = (TranzDevInfo) itr.next();
			// An empty fileNamesToKeep removes every entry and its file.
			if (!fileNamesToKeep.contains(t.getFileName())) {
				t.deleteFile();
				// Removing through the iterator lets entries be dropped while the loop is still
				// walking the map.
				itr.remove();
			}
		}
	}
}

/*
 * Maintains an in-memory map of CompanyException objects keyed by the decimal string of their id,
 * loaded at construction from CompanyException<id>.dat files in the relative "companyexceptions"
 * directory. Adding or creating writes the file first and then registers the object under a lock
 * on the map; deleting unregisters first and then removes the file. A separate purge pass removes
 * files whose timestamp is over an hour old.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanyExceptions {

	protected MWPreferences mwPrefs = null;
	protected MWLogger mwLog = null;
	
	public CompanyExceptions(MWLogger mwLogger, MWPreferences mwPreferences) {
		mwLog = mwLogger;
		mwPrefs = mwPreferences;

		Map oldCompanyExceptions = getOldCompanyExceptions();
		if (oldCompanyExceptions != null && oldCompanyExceptions.size() > 0) {
			mwLog.log("CompanyExceptions", "WebApps: Recovered " + oldCompanyExceptions.size() + " CompanyExceptions");
			synchronized (serverCompanyExceptions) {
				serverCompanyExceptions.putAll(oldCompanyExceptions);
			}
		}
	}

	private synchronized Map getOldCompanyExceptions() {
		Map oldCompanyExceptions = new HashMap();
		File[] listOfFiles = (new File("companyexceptions")).listFiles();
		long ceId = 0;
		for (int i=0; listOfFiles != null && i<listOfFiles.length; i++) {
			File f = listOfFiles[i];
			if (f.isFile() && f.getName().startsWith("CompanyException") && f.getName().endsWith(".dat")) {
				try {
					// Parses the id between the prefix and the first dot, so
					// "CompanyException7.dat" gives 7; a name that fails to parse is logged and
					// skipped, and a file that fails to load is left out.
					long id = Long.parseLong(f.getName().substring("CompanyException".length(),
							f.getName().indexOf(".")));
					CompanyException ce = new CompanyException(id);
					if (ce.loadFromFile())
						oldCompanyExceptions.put(ce.getId() + "", ce);
					ceId = Math.max(ceId, id);
				} catch (Exception ex) { mwLog.error("CompanyExceptions", "", ex);  }
			}
		}
		return oldCompanyExceptions;
	}
	
	/**
	 * Works only on disk, so entries already in the in-memory map stay registered.
	 */
	public void purgeOldCompanyExceptions() {
		File[] listOfFiles = (new File("companyexceptions")).listFiles();
		for (int i=0; listOfFiles != null && i<listOfFiles.length; i++) {
			File f = listOfFiles[i];
			if (f.isFile() && f.getName().startsWith("CompanyException") && f.getName().endsWith(".dat")) {
				try {
					long id = Long.parseLong(f.getName().substring("CompanyException".length(),
							f.getName().indexOf(".")));
					CompanyException ce = new CompanyException(id);
					if (ce.loadFromFile())
						if (ce.getFileLastModified() + 3600000L < System.currentTimeMillis()) {
							ce.deleteFile();
						}
				} catch (Exception ex) { ex.printStackTrace(); }
			}
		}
	}
	
	private HashMap serverCompanyExceptions = new HashMap();
	
	public CompanyException getCompanyException(long ceId) {
		return getCompanyException(ceId + "");
	}
	
	public CompanyException getCompanyException(String id) {
		return (CompanyException) serverCompanyExceptions.get(id);
	}

	/**
	 * Looks each id up in the map in input order; ids with no match are dropped without error.
	 */
	public List getCompanyExceptions(String ceIds) {
		List ret = new ArrayList();
		String[] ids = MWUtils.splitString(ceIds, "|,");
		for (int i=0; i < ids.length; i++) {
			CompanyException companyException = getCompanyException(ids[i]);
			if (companyException != null)
				ret.add(companyException);
		}
		return ret;
	}
	
	public List getAllCompanyExceptions() {
		List companyExceptions = new ArrayList(serverCompanyExceptions.values());
		// Uses CompanyException.compareTo, so the list is ordered by name and then id.
		Collections.sort(companyExceptions);
		return companyExceptions;
	}
	
	public void addCompanyException(CompanyException companyException) {
		companyException.saveToFile();
		synchronized(serverCompanyExceptions) {
			serverCompanyExceptions.put(companyException.getId() + "", companyException);
		}
	}

	/**
	 * Neither saved nor registered, so it is invisible to lookups until it is passed to
	 * addCompanyException.
	 */
	public CompanyException newTempCompanyException(long id) {
		return new CompanyException(id);
	}

	public CompanyException newCompanyException(long id) {
		CompanyException ce = new CompanyException(id);
		ce.saveToFile();
		synchronized(serverCompanyExceptions) {
			serverCompanyExceptions.put(ce.getId() + "", ce);
		}
		return ce;
	}

	public void deleteCompanyException(CompanyException ce) {
		synchronized(serverCompanyExceptions) {
			serverCompanyExceptions.remove(ce.getId() + "");
		}
		ce.deleteFile();
	}
	
	public List getCompanyExceptions() {
		return new ArrayList(serverCompanyExceptions.values());
	}
	
	public int getNumCompanyExceptions() { return serverCompanyExceptions.size(); }
	
	public static int getMaxExceptions() { return 50; }
	
}

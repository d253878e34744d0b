/*
 * Keeps an in-memory registry of Company objects keyed by the decimal string of their id, filled
 * at construction from Company<id>.dat files in the relative "companies" directory. New or added
 * companies are written to disk first and then put in the map under a lock on that map.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Companies {

	protected MWPreferences mwPrefs = null;
	protected MWLogger mwLog = null;
	
	public Companies(MWLogger mwLogger, MWPreferences mwPreferences) {
		mwLog = mwLogger;
		mwPrefs = mwPreferences;

		Map oldCompanies = getOldCompanies();
		if (oldCompanies != null && oldCompanies.size() > 0) {
			mwLog.log("Companies", "WebApps: Recovered " + oldCompanies.size() + " Companies");
			synchronized (serverCompanies) {
				serverCompanies.putAll(oldCompanies);
			}
		}
	}

	/**
	 * Parses the id between the "Company" prefix and the first dot, so "Company42.dat" gives 42; a
	 * name that does not parse or a file that fails to load is skipped silently.
	 */
	private synchronized Map getOldCompanies() {
		Map oldCompanies = new HashMap();
		File[] listOfFiles = (new File("companies")).listFiles();
		for (int i=0; listOfFiles != null && i<listOfFiles.length; i++) {
			File f = listOfFiles[i];
			if (f.isFile() && f.getName().startsWith("Company") && f.getName().endsWith(".dat")) {
				try {
					long id = Long.parseLong(f.getName().substring("Company".length(),
							f.getName().indexOf(".")));
					Company c = new Company(id);
					if (c.loadFromFile())
						oldCompanies.put(c.getId() + "", c);
				} catch (Exception ex) {}
			}
		}
		return oldCompanies;
	}
	
	private HashMap serverCompanies = new HashMap();
	
	public Company getCompany(long id) {
		return (Company) serverCompanies.get(id + "");
	}

	public Company getCompany(String key) {
		return (Company) serverCompanies.get(key);
	}

	public void addCompany(Company c) {
		c.saveToFile();
		synchronized(serverCompanies) {
			serverCompanies.put(c.getId() + "", c);
		}
	}

	public Company newCompany(long id) {
		Company c = new Company(id);
		c.saveToFile();
		synchronized(serverCompanies) {
			serverCompanies.put(c.getId() + "", c);
		}
		return c;
	}
	
	/**
	 * Collects the ids through a set, so each id appears once; the order of the returned list is
	 * unspecified.
	 */
	public List getAllIds() {
		Set ids = new HashSet();
		Iterator itr = serverCompanies.values().iterator();
		while (itr.hasNext()) {
			Company comp = (Company) itr.next();
			ids.add(String.valueOf(comp.getId()));
		}
		return new ArrayList(ids);
	}
	
}

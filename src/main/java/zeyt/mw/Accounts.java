/*
 * Keeps every known Account in a map keyed by its id as a decimal string, filled at construction
 * from the Account*.dat files in the accounts directory. Finders scan that map under a lock on it
 * and match badge ids, employee ids or usernames ignoring case, with overloads that also require
 * the account id to be in a given array. addAccount and newAccount save the account file before
 * putting the account in the map. purgeOldAccounts deletes files last modified over an hour ago
 * without touching the map. isValidPassword checks a password against the stored salted digest.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Accounts {

	protected MWPreferences mwPrefs = null;
	protected MWLogger mwLog = null;
	
	public Accounts(MWLogger mwLogger, MWPreferences mwPreferences) {
		mwLog = mwLogger;
		// mwPrefs must be set before getOldAccounts, which reads and may raise LastAccountId;
		// serverAccounts already exists here because field initializers run before the constructor
		// body.
		mwPrefs = mwPreferences;
		Map oldAccounts = getOldAccounts();
		if (oldAccounts != null && oldAccounts.size() > 0) {
			mwLog.log("Accounts", "WebApps: Recovered " + oldAccounts.size() + " Accounts");
			synchronized(serverAccounts) {
				serverAccounts.putAll(oldAccounts);
			}
		}
	}
	
	public void purgeOldAccounts() {
		
		File[] listOfFiles = new File("accounts").listFiles(); 
		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
		  File f = listOfFiles[i];
		  if (f.isFile() && f.getName().startsWith("Account") && f.getName().endsWith(".dat")) {
			  try {
				  // The id is the text between the seven-character "Account" prefix and the first
				  // '.', so "Account42.dat" gives 42; a name like "AccountX.dat" throws
				  // NumberFormatException, which is printed and that file skipped.
				  long id = Long.parseLong(f.getName().substring(7, f.getName().indexOf(".")));
				  Account a = new Account(id);
				  if (a.loadFromFile()) {
					  // 1*60*60*1000 is 3,600,000 ms, so a file last modified more than an hour
					  // ago is deleted; files that fail to load are left alone.
					  if (a.getFileLastModified() + 1 * 60 * 60 * 1000 < System.currentTimeMillis()) {
						  a.deleteFile();
					  }
				  }
			  } catch (Exception e) {
				  e.printStackTrace();
			  }
		  }
		}
	}
	
	private synchronized Map getOldAccounts() {
		Map oldAccounts = new HashMap();
		long accountId = 0;
		File[] listOfFiles = new File("accounts").listFiles(); 
		for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
		  File f = listOfFiles[i];
		  if (f.isFile() && f.getName().startsWith("Account") && f.getName().endsWith(".dat")) {
			  try {
				  long id = Long.parseLong(f.getName().substring(7, f.getName().indexOf(".")));
				  Account a = new Account(id);
				  if (a.loadFromFile()) {
					  oldAccounts.put("" + a.getId(), a);
				  }
				  // The highest id is tracked even when loading that file fails, because only the
				  // parsed name is needed.
				  accountId = Math.max(accountId, id);
			  } catch (Exception e) {
				  e.printStackTrace();
			  }
		  }
		}
		// If the stored LastAccountId is below the highest file id it becomes that id plus one,
		// e.g. files 5 and 9 with a stored 3 give 10; a stored 9 is left as it is.
		long lastId = mwPrefs.getPrefLong("LastAccountId", 0);
		if (lastId < accountId)
			mwPrefs.setPrefLong("LastAccountId", accountId + 1);
		return oldAccounts;
	}
	
	private Map serverAccounts = new HashMap();

	/**
	 * Returns the first match in HashMap iteration order, so which account wins when several share
	 * a badge id is not fixed; equalsIgnoreCase(null) is false, so unset badges never match.
	 */
	public Account findAccountByBadgeId(String badgeId) {
		if (badgeId == null)
			return null;
		synchronized(serverAccounts) {
			Iterator itr = serverAccounts.values().iterator();
			while(itr.hasNext()) {
				Account a = (Account)itr.next();
				if (badgeId.equalsIgnoreCase(a.getBadgeId()) || 
					badgeId.equalsIgnoreCase(a.getBadgeId2()) ||
					badgeId.equalsIgnoreCase(a.getBadgeId3()))
					return a;
			}
			return null;
		}
	}

	/**
	 * accountIds must be non-null once a badge matches; a matching account whose id is not listed
	 * is skipped and the scan continues.
	 */
	public Account findAccountByBadgeId(long[] accountIds, String badgeId) {
		if (badgeId == null)
			return null;
		synchronized(serverAccounts) {
			Iterator itr = serverAccounts.values().iterator();
			while(itr.hasNext()) {
				Account a = (Account)itr.next();
				if (badgeId.equalsIgnoreCase(a.getBadgeId()) || 
					badgeId.equalsIgnoreCase(a.getBadgeId2()) ||
					badgeId.equalsIgnoreCase(a.getBadgeId3())) {
					for(int i=0; i<accountIds.length; i++) {
						if (accountIds[i] == a.getId())
							return a;
					}
				}
			}
			return null;
		}
	}

	public Account findAccountByEmployeeId(String employeeId) {
		if (employeeId == null)
			return null;
		synchronized(serverAccounts) {
			Iterator itr = serverAccounts.values().iterator();
			while(itr.hasNext()) {
				Account a = (Account)itr.next();
				if (employeeId.equalsIgnoreCase(a.getEmployeeId()))
					return a;
			}
			return null;
		}
	}

	public Account findAccountByEmployeeId(long[] accountIds, String employeeId) {
		if (employeeId == null)
			return null;
		synchronized(serverAccounts) {
			Iterator itr = serverAccounts.values().iterator();
			while(itr.hasNext()) {
				Account a = (Account)itr.next();
				if (employeeId.equalsIgnoreCase(a.getEmployeeId())) {
					for(int i=0; i<accountIds.length; i++) {
						if (accountIds[i] == a.getId())
							return a;
					}
				}
			}
			return null;
		}
	}

	public Account findAccountByUsername(String username) {
		if (username == null)
			return null;
		synchronized(serverAccounts) {
			Iterator itr = serverAccounts.values().iterator();
			while(itr.hasNext()) {
				Account a = (Account)itr.next();
				if (username.equalsIgnoreCase(a.getUsername()))
					return a;
			}
			return null;
		}
	}

	public Account findAccountByUsername(long[] accountIds, String username) {
		if (username == null)
			return null;
		synchronized(serverAccounts) {
			Iterator itr = serverAccounts.values().iterator();
			while(itr.hasNext()) {
				Account a = (Account)itr.next();
				if (username.equalsIgnoreCase(a.getUsername())) {
					for(int i=0; i<accountIds.length; i++) {
						if (accountIds[i] == a.getId())
							return a;
					}
				}
			}
			return null;
		}
	}

	
	/**
	 * Keys are decimal id strings, so getAccount(42) and getAccount("42") reach the same entry.
	 */
	public Account getAccount(long accountId) {
		return (Account)serverAccounts.get("" + accountId);
	}
	
	public Account getAccount(String accountKey) {
		return (Account)serverAccounts.get(accountKey);
	}
	
	/**
	 * accountIds is split by MWUtils.splitString with the delimiters "|,"; ids not in the map are
	 * left out, so the list can be shorter than the ids given.
	 */
	public List getAccounts(String accountIds) {
		List ret = new ArrayList();
		String[] ids = MWUtils.splitString(accountIds, "|,");
		for(int i=0; i<ids.length; i++) {
			Account a = getAccount(ids[i]);
			if (a != null)
				ret.add(a);
		}
		return ret;
	}
	
	/**
	 * The file is written first and the account is put in the map whatever saveToFile returns; an
	 * account with an existing id replaces the earlier one.
	 */
	public void addAccount(Account a) {
		a.saveToFile();
		synchronized(serverAccounts) {
			serverAccounts.put("" + a.getId(), a);
		}
	}
	
	/**
	 * The account is neither saved nor added to the map.
	 */
	public Account newTempAccount(long id) {
		return new Account(id);
	}
	
	public Account newAccount(long id) {
		Account a = new Account(id);
		a.saveToFile();
		synchronized(serverAccounts) {
			serverAccounts.put("" + a.getId(), a);
		}
		return a;
	}
	
	public boolean isValidPassword(Account a, String password) {
		// Stored password is digest(systemPassword + digest(password) + installationId)
		String p = MWUtils.digest(password);
		// The salt comes from the current preferences, so changing the system password or
		// installation id makes every stored password stop matching.
		p = mwPrefs.getSystemPassword() + p + mwPrefs.getInstallationId();
		p = MWUtils.digest(p);
		return MWUtils.equals(a.getPassword(), p);
	}
}

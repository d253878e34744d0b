/*
 * Keeps an in-memory map of CostCenter objects keyed by the decimal string of their id, filled at
 * construction from "CostCenter<id>.dat" files in the costcenters directory under the working
 * directory. New or added cost centers are written to their file before they enter the map, and
 * the map is guarded by synchronizing on it. purgeOldCostCenters works on the files alone and
 * leaves the map as it is.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CostCenters
{
	protected MWPreferences mwPrefs = null;
	protected MWLogger mwLog = null;
	public CostCenters(MWLogger mwLogger, MWPreferences mwPreferences)
	{
		mwLog = mwLogger;
		mwPrefs = mwPreferences;
		
		// serverCostCenters is already non-null here because field initializers run before the
		// constructor body, even though the field is declared further down.
		Map oldCostCenters = getOldCostCenters();
		if((oldCostCenters != null) && (oldCostCenters.size() > 0))
		{
			mwLog.log("CostCenters", "WebApps: Recovered "+oldCostCenters.size()+" CostCenters");
			// add to serverCostCenters
			synchronized(serverCostCenters)
			{
				serverCostCenters.putAll(oldCostCenters);
			}
		}
	}
	
	private synchronized Map getOldCostCenters()
	{
		Map oldCostCenters = new HashMap();
		
		// Highest id seen in any matching file name, whether or not that file loads.
		long CCId = 0;
		
		// take a look at 'costcenters' dir
		File[] listOfFiles = (new File("costcenters")).listFiles();
		for(int i=0; listOfFiles!=null && i < listOfFiles.length; i++)
		{
			File f = listOfFiles[i];
			if((f.isFile()) && (f.getName().startsWith("CostCenter")) && (f.getName().endsWith(".dat")))
			{
				try {
					// try to get CostCenter object
					long id = Long.parseLong(f.getName().substring(10,f.getName().indexOf(".")));
					CostCenter cc = new CostCenter(id);
					if(cc.loadFromFile())
						oldCostCenters.put(""+cc.getId(),cc);
					CCId = Math.max(CCId,id);
				} catch(Exception e) { e.printStackTrace(); }
			} // end if
		} // end for i

		// bump LastCostCenterId preference if it is behind the highest id found
		long l = mwPrefs.getPrefLong("LastCostCenterId",0);
		// Moves the counter past the highest file id only when it lags: a stored 5 with files up
		// to 9 becomes 10, while a stored 9 stays 9.
		if(l < CCId) mwPrefs.setPrefLong("LastCostCenterId",CCId+1);
	
		return oldCostCenters;
	}

	public void purgeOldCostCenters()
	{
		// take a look at 'costcenters' dir
		File[] listOfFiles = (new File("costcenters")).listFiles();
		for(int i=0; listOfFiles!=null && i < listOfFiles.length; i++)
		{
			File f = listOfFiles[i];
			if((f.isFile()) && (f.getName().startsWith("CostCenter")) && (f.getName().endsWith(".dat")))
			{
				try {
					// try to get CostCenter object
					long id = Long.parseLong(f.getName().substring(10,f.getName().indexOf(".")));
					CostCenter cc = new CostCenter(id);
					if(cc.loadFromFile())
					{
						// 60*60*1000 is 3,600,000 ms, so only files last modified more than that
						// before now are deleted.
						if((cc.getFileLastModified() + 60*60*1000) < System.currentTimeMillis())
						{
							// if CostCenter older than 1 hour - get rid of it
							cc.deleteFile();
						}
					}
				} catch(Exception e) { e.printStackTrace(); }
			} // end if
		} // end for i
	}

	private HashMap serverCostCenters = new HashMap();
	/**
	 * Linear scan in the map's iteration order, returning the first match; externalId must not be
	 * null.
	 */
	public CostCenter findCostCenterByExternalId(String externalId)
	{
		synchronized(serverCostCenters)
		{
			Iterator itr = serverCostCenters.values().iterator();
			while(itr.hasNext())
			{
				CostCenter cc = (CostCenter)itr.next();
				if(externalId.equals(cc.getExternalId())) return cc;
			}
			return null;
		}
	}
	public CostCenter getCostCenter(long ccId)
	{
		return getCostCenter(""+ccId);
	}
	public CostCenter getCostCenter(String id)
	{
		return (CostCenter)serverCostCenters.get(id);
	}

	/**
	 * Ids that are not found are skipped, so the list can be shorter than the number of ids given.
	 */
	public List getCostCenters(String ccIds)
	{
		List ret = new ArrayList();
		String[] ids = MWUtils.splitString(ccIds,"|,");
		for(int i=0; i < ids.length; i++)
		{
			CostCenter cc = getCostCenter(ids[i]);
			if(cc != null) ret.add(cc);
		}
		return ret;
	}

	public List getAllCostCenters()
	{
		synchronized(serverCostCenters)
		{
			// A copy, so callers iterate it without holding the lock.
			return new ArrayList(serverCostCenters.values());
		}
	}

	public void addCostCenter(CostCenter costCenter)
	{
		// The file is written before the map entry, and an entry with the same id is replaced.
		costCenter.saveToFile();
		synchronized(serverCostCenters)
		{
			serverCostCenters.put(""+costCenter.getId(), costCenter);
		}
	}
	public CostCenter newCostCenter(final long id)
	{
		CostCenter cc = new CostCenter(id);
		cc.saveToFile();
		synchronized(serverCostCenters)
		{
			serverCostCenters.put(""+cc.getId(),cc);
		}
		return cc;
	}
}

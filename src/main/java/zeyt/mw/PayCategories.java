/*
 * Holds pay categories in memory, keyed by their id as a decimal string, after recovering them at
 * construction from PC<id>.dat files in the paycategories directory. Adding or creating a category
 * saves its file first and then puts it in the map, replacing any entry with the same id.
 * purgeOldPayCategories removes stale files from disk but leaves the map untouched.
 */
package zeyt.mw;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayCategories{

    protected MWPreferences mwPrefs = null;
    protected MWLogger mwLog = null;

    public PayCategories(MWLogger mwLogger, MWPreferences mwPreferences){
	mwLog = mwLogger;
	mwPrefs = mwPreferences;
	
	Map oldPayCategories = getOldPayCategories();
	if(oldPayCategories != null && oldPayCategories.size() > 0){
	    mwLog.log("PayCategories", "WebApps: Recovered "+oldPayCategories.size()+" Pay Categories");
	    synchronized(serverPayCategories){
		serverPayCategories.putAll(oldPayCategories);
	    }
	}
    }

    private synchronized Map getOldPayCategories(){

	Map oldPayCategories = new HashMap();

	File[] listOfFiles = new File("paycategories").listFiles();
	long pcId = 0;
	
	for(int i=0; listOfFiles != null && i < listOfFiles.length; i++){
	    File f = listOfFiles[i];
	    if(f.isFile() && f.getName().startsWith("PC") && f.getName().endsWith(".dat")){
		
		try{
		    // Characters after PC up to the first dot are the id, so PC17.dat yields 17; bad names
		    // and load errors are printed and skipped.
		    long id = Long.parseLong(f.getName().substring(2, f.getName().indexOf(".")));
		    PayCategory pc = new PayCategory(id);
		    if(pc.loadFromFile()) oldPayCategories.put(pc.getId()+"", pc);
		    pcId = Math.max(pcId, id);

		}catch(Exception e){
		    e.printStackTrace();
		}

	    }
	}

	long l = mwPrefs.getPrefLong("LastPayCategoryId", 0);
	// Keeps the stored LastPayCategoryId counter above every id found on disk.
	if(l < pcId) mwPrefs.setPrefLong("LastPayCategoryId", pcId+1);

	return oldPayCategories;
    }

    public void purgeOldPayCategories(){
	File[] listOfFiles = new File("paycategories").listFiles();
	
	for(int i=0; listOfFiles != null && i < listOfFiles.length; i++){
	    File f = listOfFiles[i];
	    if(f.isFile() && f.getName().startsWith("PC") && f.getName().endsWith(".dat")){
		
		try{
		    long id = Long.parseLong(f.getName().substring(2, f.getName().indexOf(".")));
		    PayCategory pc = new PayCategory(id);
		    if(pc.loadFromFile() 
		       && pc.getFileLastModified()+(1000*60*60) < System.currentTimeMillis()){ // if file has not been updated in 1 hour
			pc.deleteFile();
		    }

		}catch(Exception e){
		    e.printStackTrace();
		}

	    }
	}
    }

    private HashMap serverPayCategories = new HashMap();

    public PayCategory getPayCategory(long ccId){
        // Converts the id to the same string key that put uses, so 17 looks up "17".
        return getPayCategory(ccId+"");
    }

    public PayCategory getPayCategory(String pcId){
	return (PayCategory)serverPayCategories.get(pcId);
    }

    public List getPayCategories(){
        return new ArrayList(serverPayCategories.values());
    }

    public List getPayCategories(String pcIds){
        List ret = new ArrayList();
        // Ids with no loaded category are dropped, so the result can be shorter than the list
        // given, or empty.
        String[] s = MWUtils.splitString(pcIds, "|,");
        for(int i=0; i < s.length; i++){
            PayCategory pc = getPayCategory(s[i]);
            if(pc != null){
                ret.add(pc);
            }
        }
        return ret;
    }

    public void addPayCategory(PayCategory pc){
	pc.saveToFile();
	synchronized(serverPayCategories){
	    serverPayCategories.put(pc.getId()+"", pc);
	}
    }

    public PayCategory newPayCategory(long id){
	// The new category has no values yet, so its saved file is empty until values are added and it
	// is saved again.
	PayCategory pc = new PayCategory(id);
	pc.saveToFile();
	synchronized(serverPayCategories){
	    serverPayCategories.put(pc.getId()+"", pc);
	}
	return pc;
    }

}

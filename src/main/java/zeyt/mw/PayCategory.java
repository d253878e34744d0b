/*
 * Stores one pay category as a map from value names to raw bytes and persists it as
 * paycategories/PC<id>.dat, with one name=hex line per value. The named getters and setters are
 * thin wrappers over getValue and addValue and convert with the platform default charset.
 * lastUpdated tracks changes in memory, while fileLastModified records the file timestamp after
 * each successful save or load. An id of -1 disables every file operation.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

public class PayCategory
    implements Comparable{

    protected HashMap values = new HashMap();
    /**
     * Stays -1 until a value is set through addValue; loading from file does not change it.
     */
    public long lastUpdated = -1;

    protected long myId;

    public PayCategory(long id){
        myId = id;
    }

    public long getId(){
        return myId;
    }

    public void setName(String name){
	addValue("Name", name.getBytes());
    }
    public String getName(){
	return getValue("Name");
    }

    public void setExtraPayCategory(String value){
	addValue("IsExtraPayCategory", value.getBytes());
    }
    public boolean isExtraPayCategory(){
	// Boolean flags are stored as text and read through MWUtils.parseBoolean, with false as its
	// second argument.
	return MWUtils.parseBoolean(getValue("IsExtraPayCategory"), false);
    }

    public void setTimeCategory(String value){
	addValue("IsTimeCategory", value.getBytes());
    }
    public boolean isTimeCategory(){
	return MWUtils.parseBoolean(getValue("IsTimeCategory"), false);
    }

    public String getCompId(){
        return getValue("CompId");
    }
    public void setCompId(String compId){
        addValue("CompId", compId.getBytes());
    }

    public String getValue(String valueName){
        byte[] bytes = (byte[])values.get(valueName);
        if(bytes == null) return null;
        return new String(bytes);
    }

    public void addValue(String valueName, byte[] _data){
	byte[] oldData = (byte[])values.get(valueName);
	// The timestamp moves only when MWUtils.equals reports that the new bytes differ from the old,
	// so rewriting an unchanged value keeps the old time.
	if(!MWUtils.equals(oldData, _data)){
	    lastUpdated = System.currentTimeMillis();
	}
        values.put(valueName, _data);
    }

    public void addValue(String valueName, String _data){
	// This overload stamps the time itself before delegating, so a String write always counts as
	// an update.
	lastUpdated = System.currentTimeMillis();
        addValue(valueName, _data.getBytes());
    }

    public long getLastUpdated(){
	return lastUpdated;
    }


    public boolean saveToFile(){
        if(myId == -1) return false;
        try{
            File rootDir = new File("paycategories");
            rootDir.mkdirs();

            File f = new File(rootDir, "PC"+myId+".dat");
            PrintWriter out = new PrintWriter(new FileWriter(f));

            Iterator itr = values.keySet().iterator();
            while(itr.hasNext()){
                String key = (String)itr.next();
		byte[] data = (byte[])values.get(key);
                out.write(key);
                out.write("=");
                out.write(MWUtils.getHexString(data));
                out.println();
            }
            out.close();
            // PrintWriter swallows write errors, so checkError after close is the only way a
            // failed write reaches the caller.
            if(out.checkError()) return false;

	    fileLastModified = f.lastModified();

        }catch(Exception e){
            return false;
        }
        return true;
    }

    public boolean loadFromFile(){
        if(myId == -1) return false;
        try{
            File rootDir = new File("paycategories");
            rootDir.mkdirs();

            File f = new File(rootDir, "PC"+myId+".dat");
            try(BufferedReader reader = new BufferedReader(new FileReader(f))){
                String line = null;
                while((line = reader.readLine()) != null){
                    // Splits at the first '=', so the line name=ab yields the key name; lines
                    // without '=' are ignored, and loaded values merge over existing ones.
                    int indx = line.indexOf("=");
                    if(indx != -1){
                        String key = line.substring(0, indx);
                        String val = line.substring(indx+1);
                        values.put(key, MWUtils.getHexByteArray(val));
                    }
                }
            }

	    fileLastModified = f.lastModified();

        }catch(Exception e){
            return false;
        }
        return true;
    }

    protected long fileLastModified = -1;

    public long getFileLastModified(){
	return fileLastModified;
    }

    public boolean deleteFile(){
        if(myId == -1) return false;
        
        File rootDir = new File("paycategories");
        rootDir.mkdirs();
        File f = new File(rootDir, "PC"+myId+".dat");
        if(f.exists()){
            f.delete();
            return true;
        }else{
            return false;
        }
    }

    public int compareTo(Object o){
        // Orders by the difference of the ids cast to int, so ids 5 and 3 compare as 2.
        return (int)(myId - ((PayCategory)o).myId);
    }

    public String toString(){
        return myId+"";
    }

}

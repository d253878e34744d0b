/*
 * Stores named byte values for one device, identified by company id and serial number. They are
 * persisted as companies/TranzDevInfo<compId>_<serial>.dat, with one name=hex line per value. A
 * company id of -1, including the fallback the string constructor passes to MWUtils.parseLong,
 * blocks saving and loading. Loading merges file values over the map in memory, and both saving
 * and loading record the file's timestamp.
 */
package zeyt.mw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TranzDevInfo
    implements Comparable{

    protected Map values = new HashMap();

    protected long myCompId;
    protected String mySerialNum;
    protected String myId;

    public TranzDevInfo(String compId, String serialNum){
	this(MWUtils.parseLong(compId, -1), serialNum);
    }

    public TranzDevInfo(long compId, String serialNum){
	myCompId = compId;
	mySerialNum = serialNum;
	// Company 12 with serial A7 gives the id 12_A7 and the file name TranzDevInfo12_A7.dat.
	myId = compId+"_"+mySerialNum;
    }

    public long getCompId(){
	return myCompId;
    }

    public String getId(){
	return myId;
    }

    public String getValue(String valueName){
        byte[] bytes = (byte[])values.get(valueName);
        if(bytes == null) return null;
        return new String(bytes);
    }

    public void addValue(String valueName, byte[] _data){
        values.put(valueName, _data);
    }

    public void addValue(String valueName, String _data){
        values.put(valueName, _data.getBytes());
    }

    /** The values by name, each as raw bytes. */
    public Map getValues(){
        // Returns the live map, so changes made through it are written by the next saveToFile.
        return values;
    }

    public String getFileName(){
	return "TranzDevInfo"+myId+".dat";
    }

    public boolean saveToFile(){
        if(myCompId == -1) return false;
        try{
            File rootDir = new File("companies");
            rootDir.mkdirs();

            File f = new File(rootDir, getFileName());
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
            // PrintWriter swallows write errors, so checkError after close is what turns a failed
            // write into false.
            if(out.checkError()) return false;

	    fileLastModified = f.lastModified();

        }catch(Exception e){
            return false;
        }
        return true;
    }

    public boolean loadFromFile(){
        if(myCompId == -1) return false;
        try{
            File rootDir = new File("companies");
            rootDir.mkdirs();

            File f = new File(rootDir, getFileName());
            try(BufferedReader reader = new BufferedReader(new FileReader(f))){
                String line = null;
                while((line = reader.readLine()) != null){
                    // Only the first '=' splits the key from the value, and lines lacking '=' are
                    // skipped.
                    int indx = line.indexOf('=');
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

    public int compareTo(Object o){
        // Compares ids as strings, so 10_A sorts before 9_A.
        return myId.compareTo(((TranzDevInfo)o).myId);
    }

    public String toString(){
        return myId;
    }

    protected long fileLastModified = -1;

    public long getFileLastModified(){
	return fileLastModified;
    }

    public boolean deleteFile(){
        if(myId == null) return false;
        
        File rootDir = new File("companies");
        rootDir.mkdirs();
        File f = new File(rootDir, getFileName());
        // Returns whether the file existed before the delete call.
        if(f.exists()){
            f.delete();
            return true;
        }else{
            return false;
        }
    }

}

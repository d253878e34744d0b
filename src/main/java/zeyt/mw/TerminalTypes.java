/*
 * Keeps the known terminal types, parsed from the TerminalTypes preference, both as a map by id
 * and as a list in preference order. Updating the preference parses it again and swaps in fresh
 * collections.
 */
package zeyt.mw;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TerminalTypes{

    protected MWPreferences mwPrefs = null;
    protected MWLogger mwLog = null;

    public TerminalTypes(MWLogger mwLogger, MWPreferences mwPreferences){
	mwLog = mwLogger;
	mwPrefs = mwPreferences;

	init();
    }

    public void updateAvailableTerminalTypes(String termTypes){
	mwPrefs.setPref("TerminalTypes", termTypes);

	init();
    }

    protected void init(){
	
	HashMap types = new HashMap();
	ArrayList models = new ArrayList();

	// Records are separated by | and fields by ~, in the order id, name, then an optional type
	// name and package. So 3~Clock~PG1 gives id 3, name Clock, type PG1 and an empty package.
	String[] info = MWUtils.splitString(mwPrefs.getPref("TerminalTypes", ""), "|");
	for(int i=0; i < info.length; i++){
	    String[] fields = MWUtils.splitString(info[i], "~");
	    int typeId = MWUtils.parseInt(fields[0], -1);
	    String name = fields[1];
	    String mwType = "";
	    String mwPackage = "";
	    if(fields.length > 2) mwType = fields[2];
	    if(fields.length > 3) mwPackage = fields[3];
	    TerminalType tt = new TerminalType(typeId, name, mwType, mwPackage);
	    // For a repeated id the map keeps only the last record, while the list holds every record.
	    types.put(new Integer(typeId), tt);
	    models.add(tt);
	}

	// Both collections are built fully before they are assigned, so readers see either the old set
	// or the new one.
	allTypes = types;
	allTerminalTypes = models;

    }

    protected Map allTypes = new HashMap();
    protected List allTerminalTypes = new ArrayList();

    public TerminalType getTerminalType(int typeId){
	return (TerminalType)allTypes.get(new Integer(typeId));
    }
    public List getAllTerminalTypes(){
	return allTerminalTypes;
    }

}

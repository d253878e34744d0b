/*
 * Describes one terminal type by numeric id, display name, type name and package name. When no
 * package was supplied, getMWPackage derives one from the type name and caches the result in the
 * field.
 */
package zeyt.mw;

public class TerminalType{

    protected int typeId;
    protected String name;
    protected String mwTypeName;
    protected String mwPackage;

    /**
     * Package-private, so only code in this package can create instances.
     */
    TerminalType(int id, String typeName, String mwType, String pkg){
	typeId = id;
	name = typeName;
	mwTypeName = mwType;
	mwPackage = pkg;
    }

    public String getName(){
	return name;
    }

    public int getTypeId(){
	return typeId;
    }

    public String getMWTypeName(){
	return mwTypeName;
    }

    public String getMWPackage(){
	// Each recognised type name maps to one fixed package: for example, RSI4000_Modem gives rsi
	// and GenusG1 gives genus. An unrecognised name leaves the field unchanged, so the blank value
	// is returned and the lookup runs again on the next call.
	if(MWUtils.isBlank(mwPackage)){
	    if(MWUtils.equals(mwTypeName, "PG1") || MWUtils.equals(mwTypeName, "PG2") || MWUtils.equals(mwTypeName, "PG3")) mwPackage = "pg"; else
	    if(MWUtils.equals(mwTypeName, "RSI") || MWUtils.equals(mwTypeName, "RSI4000") || MWUtils.equals(mwTypeName, "RSI_Modem") || MWUtils.equals(mwTypeName, "RSI4000_Modem") || MWUtils.equals(mwTypeName, "RSI_Serial") || MWUtils.equals(mwTypeName, "RSI4000_Serial")) mwPackage = "rsi"; else
	    if(MWUtils.equals(mwTypeName, "SST")) mwPackage = "sst"; else
	    if(MWUtils.equals(mwTypeName, "Synel") || MWUtils.equals(mwTypeName, "Synel760")) mwPackage = "synel"; else
	    if(MWUtils.equals(mwTypeName, "Tranz330")) mwPackage = "tranz"; else
	    if(MWUtils.equals(mwTypeName, "EmpUpload") || MWUtils.equals(mwTypeName, "EmployeeScheduleUpload") || MWUtils.equals(mwTypeName, "PunchUpload")
	       || MWUtils.equals(mwTypeName, "ABalanceUpload") || MWUtils.equals(mwTypeName, "TimeOffTakenUpload") || MWUtils.equals(mwTypeName, "CCUpload") 
	       || MWUtils.equals(mwTypeName, "RawPunchTimeUpload") || MWUtils.equals(mwTypeName, "RateTableUpload") || MWUtils.equals(mwTypeName, "ExtraPayUpload")
	       || MWUtils.equals(mwTypeName, "EmpTaxSettingsUpload") || MWUtils.equals(mwTypeName, "EmpDirectDepositUpload") || MWUtils.equals(mwTypeName, "EmpDeductionUpload")
	       || MWUtils.equals(mwTypeName, "BaseCompHistoryUpload") || MWUtils.equals(mwTypeName, "GroupACLUpload") || MWUtils.equals(mwTypeName, "OnTheFlyScheduleUpload")) mwPackage = "upload"; else
	    if(MWUtils.equals(mwTypeName, "MacSema")) mwPackage = "macsema"; else
	    if(MWUtils.equals(mwTypeName, "LocalClockSynch")) mwPackage = "funcs"; else
	    if(MWUtils.equals(mwTypeName, "PunchWebServer")) mwPackage = "webpunch"; else
	    if(MWUtils.equals(mwTypeName, "GenericSerial")) mwPackage = "opticon"; else
	    if(MWUtils.equals(mwTypeName, "GenusG1")) mwPackage = "genus"; else
	    if(MWUtils.equals(mwTypeName, "SmartClock")) mwPackage = "smartclock";
	}
	// Once a package is derived it is stored in mwPackage, so later calls return it directly.
	return mwPackage;
    }

}

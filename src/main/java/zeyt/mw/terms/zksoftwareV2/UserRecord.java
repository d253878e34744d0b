package zeyt.mw.terms.zksoftwareV2;

/**
 * One user as the clock holds it, with the user id the clock keeps it under.
 */
public class UserRecord extends zeyt.mw.terms.zksoftware.UserRecord {

	protected String idOnDevice;

	public UserRecord(String _idOnDevice, String _badgeId, long _cardNum, String _name, String _password, int _securityLevel) {
		super(_badgeId, _cardNum, _name, _password, _securityLevel);
		idOnDevice = _idOnDevice;
	}

	public String getIdOnDevice() { return idOnDevice; }
}

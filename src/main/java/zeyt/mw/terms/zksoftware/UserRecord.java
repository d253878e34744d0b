/*
 * Holds one clock user's badge, card number, name, password and level, and orders users by badge.
 */
package zeyt.mw.terms.zksoftware;

import zeyt.mw.MWUtils;

/**
 * One user as the clock holds it. Ordered by badge, as numbers where both are.
 */
public class UserRecord implements Comparable {

	protected String badgeId;
	protected long cardNum;
	protected String name;
	protected String password;
	protected int securityLevel;

	public UserRecord(String _badgeId, long _cardNum, String _name, String _password, int _securityLevel) {
		badgeId = _badgeId;
		cardNum = _cardNum;
		name = _name;
		password = _password;
		securityLevel = _securityLevel;
	}

	public String getBadgeId() { return badgeId; }
	public long getCardNum() { return cardNum; }
	public String getName() { return name; }
	public String getPassword() { return password; }
	public int getSecurityLevel() { return securityLevel; }

	/**
	 * When both badges parse as non-negative numbers they compare as numbers, so "9" sorts before
	 * "10"; otherwise string order applies, where "10" sorts before "9".
	 */
	public int compareTo(Object o) {
		String other = ((UserRecord) o).badgeId;
		long l1 = MWUtils.parseLong(badgeId, -1);
		long l2 = MWUtils.parseLong(other, -1);
		if (l1 >= 0 && l2 >= 0)
			return Long.compare(l1, l2);
		return badgeId.compareTo(other);
	}
}

/*
 * Holds an IPv4 address as a long, with -999 standing for the word "System". parseIP keeps any
 * non-negative result from MWUtils.parseIP. Otherwise it accepts "System" in any case and returns
 * null for anything else. Equality, hashing and ordering all use the long, so the System value
 * sorts below getMin's 0.
 */
package zeyt.mw;

public class IP {
	private static final long iSystemIP = -999;
	private static final String sSystemIP = "System";
	static public IP parseIP(String s) {
		long l = MWUtils.parseIP (s);
		if(l>-1){
			return new IP(l);
		}else {
			if (s.equalsIgnoreCase(sSystemIP)) {
				return new IP(iSystemIP);
			} else {
				return null;
			}
		}
		
	}
	static public IP getMin(){
		return new IP(0);
	}
	static public IP getMax(){
		return new IP(0xFFFFFFFFL);
	}
	private long ip;
	public long getLong(){
		return ip;
	}
	public IP(long l){
		ip = l;
	}
	public int hashCode(){
		// The cast keeps the low 32 bits, so 0xFFFFFFFF hashes to -1.
		return (int)ip;
	}
	public boolean equals(Object o){
		if(o instanceof IP && equals((IP)o))
			return true;
		else
			return false;
	}
	public boolean equals(IP o){
		if(o==null)
			return false;
		if(o.ip==this.ip)
			return true;
		else
			return false;
	}
	public String toString(){
		return (ip==iSystemIP?sSystemIP:MWUtils.longIPtoString(ip));
	}
	public int compareTo(Object o){
		IP i = (IP)o;
		if(o==null)
			return 1;// nulls are first
		else if (this.ip<i.ip)
			return -1;
		else if(this.ip>i.ip)
			return 1;
		else return 0;
	}
}

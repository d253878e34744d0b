/*
 * Pairs an integer finger index with a raw template byte array, storing and returning the array
 * reference exactly as given.
 */
package zeyt.mw.terms.zksoftware;

/**
 * Finger prints.
 */
public  class FingerPrint {

	protected int finger = 0;
	protected byte template[];
	
	public FingerPrint(int _f, byte[] fpData) {
		
		finger = _f;
		template = fpData;
	}
	
	public int getFinger() { return finger; }
	public byte[] getTemplate() { return template; }
}

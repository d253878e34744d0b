/*
 * Pairs a finger number with the raw template bytes for it; the array is kept as passed and
 * returned as the same reference.
 */
package zeyt.mw.terms.zksoftwareV2;

public class FingerPrint
{
  protected int finger = 0;
  protected byte[] template;

  public FingerPrint(int f, byte[] data)
  {
    finger = f;
    this.template = data;
  }

  public int getFinger() { return finger; }
  public byte[] getTemplate() { return template;  }

}

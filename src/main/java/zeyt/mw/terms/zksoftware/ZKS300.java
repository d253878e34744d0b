/*
 * Gives this device type its own log and error tag, made from a fixed prefix and the configured
 * device name, and reports that it has no fingerprint support.
 */
package zeyt.mw.terms.zksoftware;

public class ZKS300 extends ZK
{
  public void log(String msg)
  {
    mwLog.log("ZK-S300-" + getDevInfo().getName(), msg);
  }

  public void error(String msg)
  {
    mwLog.error("ZK-S300-" + getDevInfo().getName(), msg);
  }

  public void error(String msg, Exception e)
  {
    mwLog.error("ZK-S300-" + getDevInfo().getName(), msg, e);
  }

  public boolean doesSupportFingerPrints()
  {
    return false;
  }

}

/*
 * Contract for a device settings editor: init receives the middleware, the record and whether the
 * device is new, and doSave reports its outcome as a boolean.
 */
package zeyt.mw;

public interface MWDeviceSettings {

  public void init(HandPunchMW hpMW, MWDeviceInfo devInfo, boolean newDev);
  
	public boolean doSave();
}

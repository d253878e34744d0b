/*
 * Contract for a running device: it is initialised with its record, middleware, logger and
 * preferences, exchanges typed messages, and can be stopped.
 */
package zeyt.mw;

public interface MWDevice {

  public void stopRunning();

  public Object sendMessage(String messageType, String data);

	public MWDeviceInfo getDevInfo();
	
  public boolean init(MWDeviceInfo devInfo, HandPunchMW hp, MWLogger log, MWPreferences prefs);

}

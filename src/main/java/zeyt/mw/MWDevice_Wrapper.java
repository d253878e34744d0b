/*
 * Decorates another MWDevice so any Throwable raised by one of its four interface methods is
 * logged under the wrapper's name and the method name. The Throwable is then replaced by a neutral
 * result: nothing, null, null or false. getDevice returns the wrapped object.
 */
package zeyt.mw;

/** Log all errors */
public class MWDevice_Wrapper implements MWDevice {

  MWDevice dev;
  MWLogger mwLog;
  
  public MWDevice_Wrapper(MWDevice device, MWLogger log) {
    dev = device;
    mwLog = log;
  }
  
  /**
   * The catches take Throwable, so Errors are logged and absorbed as well as exceptions.
   */
  private void handle(String location, Throwable e) {
    mwLog.error("MWDevice_Wrapper", location, e);
  }

  public void stopRunning() {
    try {
      dev.stopRunning();
    } catch (Throwable e) {
      handle("stopRunning", e);
    }
  }

  public Object sendMessage(String messageType, String data) {
    try {
      return dev.sendMessage(messageType, data);
    } catch (Throwable e) {
      handle("sendMessage", e);
      return null;
    }
  }

  public MWDeviceInfo getDevInfo() {
    try {
      return dev.getDevInfo();
    } catch (Throwable e) {
      handle("getDevInfo", e);
      return null;
    }
  }

  /**
   * The mwLog parameter shadows the field. The wrapped device receives the parameter, while
   * failures here are logged through the logger given at construction.
   */
  public boolean init(MWDeviceInfo devInfo, HandPunchMW hpMW, MWLogger mwLog, MWPreferences mwPrefs) {
    try {
      return dev.init(devInfo, hpMW, mwLog, mwPrefs);
    } catch (Throwable e) {
      handle("init", e);
      return false;
    }
  }
  
  public MWDevice getDevice() {
    return dev;
  }

}

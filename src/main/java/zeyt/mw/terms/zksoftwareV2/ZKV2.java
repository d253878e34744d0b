package zeyt.mw.terms.zksoftwareV2;

import zeyt.mw.terms.zksoftware.ZK;

/**
 * ZK clock of the V2 dialogs: its users carry the id the clock keeps them under.
 */
public class ZKV2 extends ZK
{
	public void log(String msg)
	{
		mwLog.log("ZK-V2-" + getDevInfo().getName(), msg);
	}

	public void error(String msg)
	{
		mwLog.error("ZK-V2-" + getDevInfo().getName(), msg);
	}

	public void error(String msg, Exception e)
	{
		mwLog.error("ZK-V2-" + getDevInfo().getName(), msg, e);
	}

	protected Object newUserRecord(String id, long card, String name, String password, int level)
	{
		return new UserRecord(id, id, card, name, password, level);
	}

}

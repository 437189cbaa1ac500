/*
 * Reads or resets the local project, with the client timestamp as the check. exec registers the
 * order with the configuration through pushLpo. A read succeeds only when the project timestamp
 * equals the given one, and it forces the communicator. A reset is accepted or rejected by
 * projectReset. getWObjs echoes the timestamp and includes the whole project only for a successful
 * read.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.EProcResult;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class LocalProjectOrder extends EPROrder
{
	private long timestamp;
	
	public LocalProjectOrder(c5277Instance _rootInst, EControllerOrderType _type, wObject _wObj) throws Exception
	{
		super(_rootInst, null, _type, _wObj);
		timestamp = _wObj.get(wDict.TIMESTAMP).getLong();
	}
	
	@Override
	public wObject getWObjs() throws Exception
	{
		wObject wResult = super.getWObjs();
		wResult.add(new wNumber(wDict.TIMESTAMP, timestamp));
		if(EControllerOrderType.LOCAL_PROJECT_READ == type && EProcResult.OK == getEpr())
		{
			wResult.add(rootInst.getConfig().getProject().getWObjs(false, false));
		}
		return wResult;
	}

	@Override
	public void exec()
	{
		rootInst.getConfig().pushLpo(this);
		if(EControllerOrderType.LOCAL_PROJECT_READ == type)
		{
			// A read with timestamp 500 against a project stamped 500 gives OK; any other project
			// timestamp gives REJECTED.
			setEpr(rootInst.getConfig().getProject().getTimestamp() == timestamp?EProcResult.OK:EProcResult.REJECTED);
			rootInst.getCommunicator().force();
		}
		else
		{
			setEpr(rootInst.getConfig().projectReset(timestamp)?EProcResult.OK:EProcResult.REJECTED);
		}
	}
}

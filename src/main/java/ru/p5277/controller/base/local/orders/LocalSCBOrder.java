/*
 * Reads or resets the scenarios block, with the client timestamp as the check. exec registers the
 * order with the configuration through pushLso. A read succeeds only when the block timestamp
 * equals the given one, and it forces the communicator. A reset is accepted or rejected by
 * scbReset. getWObjs echoes the timestamp and includes the block only for a successful read.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.EProcResult;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class LocalSCBOrder extends EPROrder
{
	private long timestamp;
	
	public LocalSCBOrder(c5277Instance _rootInst, EControllerOrderType _type, wObject _wObj) throws Exception
	{
		super(_rootInst, null, _type, _wObj);
		timestamp = _wObj.get(wDict.TIMESTAMP).getLong();
	}
	
	@Override
	public wObject getWObjs() throws Exception
	{
		wObject wResult = super.getWObjs();
		wResult.add(new wNumber(wDict.TIMESTAMP, Long.valueOf(timestamp)));
		if(EControllerOrderType.LOCAL_SCB_READ == type && EProcResult.OK == getEpr())
		{
			wResult.add(rootInst.getConfig().getScenariosBlock().getWObjs());
		}
		return wResult;
	}

	@Override
	public void exec()
	{
		rootInst.getConfig().pushLso(this);
		if(EControllerOrderType.LOCAL_SCB_READ == type)
		{
			// A read with timestamp 500 against a block stamped 500 gives OK; any other block
			// timestamp gives REJECTED.
			setEpr(rootInst.getConfig().getScenariosBlock().getTimestamp() == timestamp?EProcResult.OK:EProcResult.REJECTED);
			rootInst.getCommunicator().force();
		}
		else
		{
			setEpr(rootInst.getConfig().scbReset(timestamp)?EProcResult.OK:EProcResult.REJECTED);
		}
	}
}

/*
 * Extends an order with a processing result, an optional progress value and a modification
 * timestamp. These track whether the latest change has been reported. setEpr and setProgress stamp
 * the current time. informed marks the order as reported when given a later time by storing 0, and
 * isInformed tests for that 0.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.EProcResult;

import java.util.concurrent.atomic.AtomicLong;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class EPROrder extends Order
{
	/**
	 * IN_ORDER marks a result that is still pending.
	 */
	private EProcResult epr = EProcResult.IN_ORDER;
	/**
	 * -1 means never changed, 0 means the last change was reported, and any other value is the
	 * time of the last change in milliseconds.
	 */
	private AtomicLong modifyTimestamp = new AtomicLong(-1);
	private Byte progress = null;
	
	public EPROrder(c5277Instance _rootInst, Long _sessionId, EControllerOrderType _type, wObject _wObj)
	{
		super(_rootInst, _sessionId, _type, _wObj);
	}
	
	public void setEpr(EProcResult _epr)
	{
		epr = _epr;
		synchronized(modifyTimestamp)
		{
			modifyTimestamp.set(System.currentTimeMillis());
		}
	}

	public EProcResult getEpr()
	{
		return epr;
	}

	public void setProgress(Byte _progresss)
	{
		progress = _progresss;
		synchronized(modifyTimestamp)
		{
			modifyTimestamp.set(System.currentTimeMillis());
		}
	}

	public Byte getProgress()
	{
		return progress;
	}
	
	public boolean informed(long _timestamp)
	{
		synchronized(modifyTimestamp)
		{
			// With a change stamped at 1000, informed(999) returns false and informed(1001)
			// returns true and stores 0; a later change stamps a new time and clears the informed
			// state.
			if(_timestamp > modifyTimestamp.get())
			{
				modifyTimestamp.set(0);
				return true;
			}
			else
				return false;
		}
	}

	public boolean isInformed()
	{
		synchronized(modifyTimestamp)
		{
			return 0 == modifyTimestamp.get();
		}
	}
	
	@Override
	public wObject getWObjs() throws Exception
	{
		wObject wresult = super.getWObjs();
		// RESULT_ID is always written, while PROGRESS is written only once a progress value has
		// been set.
		wresult.add(new wNumber(wDict.RESULT_ID, getEpr().getId()));
		if(null != progress)
			wresult.add(new wNumber(wDict.PROGRESS, progress));
		return wresult;
	}
}

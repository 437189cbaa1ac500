/*
 * Asks a device to run an inquiry, with no result tracked. exec acts only when the item is a
 * Device.
 */
package ru.p5277.controller.base.local.orders;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Device;
import ru.pp.w5277c.wprot.wObject;

public class InquireOrder extends Order
{
	public InquireOrder(c5277Instance _rootInst, wObject _wOrder) throws Exception
	{
		super(_rootInst, null, EControllerOrderType.INQUIRE, _wOrder);
	}
	
	/**
	 * Looks the device up by id, and no client session is attached.
	 */
	public InquireOrder(c5277Instance _rootInst, long _deviceId)
	{
		super(_rootInst, null, EControllerOrderType.INQUIRE, null);
		item = _rootInst.getConfig().getProject().getDevices().get(_deviceId);
	}
	
	@Override
	public void exec()
	{
		if(null != item && item instanceof Device)
			((Device)item).inquiryRequest(false);
	}
}

/*
 * Requests identification data from a device or gateway. exec queues the order on the target, and
 * for a device it also requests an inquiry. getWObjs writes one ITEM object built from the held
 * DeviceInfo together with the vendor and device ids of the target. getDI returns that DeviceInfo
 * itself rather than a copy, so changes made through it appear in the serialized result.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.DeviceInfo;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Gateway;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class DeviceInfoOrder extends EPROrder
{
	/**
	 * Starts as an empty DeviceInfo, so getWObjs can run before any data has been filled in.
	 */
	private DeviceInfo di = new DeviceInfo();
	
	public DeviceInfoOrder(c5277Instance _rootInst, long _sessionId, wObject _wObj) throws Exception
	{
		super(_rootInst, _sessionId, EControllerOrderType.INFO, _wObj);
	}
	
	@Override
	public void exec()
	{
		if(null != item)
		{
			if(item instanceof Device)
			{
				((Device)item).addOrder(this);
				((Device)item).inquiryRequest(false);
			}
			else if(item instanceof Gateway)
				((Gateway)item).addOrder(this);
		}
	}
	
	@Override
	public wObject getWObjs() throws Exception
	{
		wObject wResult = super.getWObjs();
		wObject wItem = new wObject(wDict.ITEM);
		wItem.add(new wString(wDict.UID, di.getUId()));
		wItem.add(new wString(wDict.ADDRESS, di.getBusAddr()));
		
		// Any item that is not a Device is treated as a Gateway here.
		if(item instanceof Device)
		{
			wItem.add(new wNumber(wDict.VENDOR_ID, ((Device)item).getVendorId()));
			wItem.add(new wNumber(wDict.DEVICE_ID, ((Device)item).getDeviceId()));
		}
		else
		{
			wItem.add(new wNumber(wDict.VENDOR_ID, ((Gateway)item).getVendorId()));
			wItem.add(new wNumber(wDict.DEVICE_ID, ((Gateway)item).getDeviceId()));
		}
		wItem.add(new wString(wDict.PCB_VERSION, di.getPCBVersion()));
		wItem.add(new wString(wDict.FW_VERSION, di.getFwVersion()));
		wItem.add(new wString(wDict.BLDR_VERSION, di.getBldrVersion()));
		wItem.add(new wString(wDict.LIB_VERSION, di.getLibVersion()));
		wItem.add(new wNumber(wDict.UPTIME, di.getUptime()));
		wItem.add(new wNumber(wDict.IS_GATEWAY, di.isGateway()));
		wItem.add(new wNumber(wDict.IS_BLDR_MODE, di.isBldrMode()));
		wResult.add(wItem);
		return wResult;
	}
	
	public DeviceInfo getDI()
	{
		return di;
	}
}

/*
 * Carries a set of configuration records to a device or gateway and reports the outcome through
 * the inherited result state. Records are parsed from the ITEMS array of the wire object, and
 * getWObjs writes them back in ascending id order. exec queues the order on the target item, and
 * getCRs exposes the record map.
 */
package ru.p5277.controller.base.local.orders;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.enums.EProcResult;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.CConfigurationRecord;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Gateway;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wObject;

public class ConfigurationOrder extends EPROrder
{
	/**
	 * Keyed by record id, so a later record with an id already present replaces the earlier one.
	 */
	private HashMap<Integer, ConfigurationRecord> crs = new HashMap<Integer, ConfigurationRecord>();
	
	public ConfigurationOrder(c5277Instance _rootInst, long _sessionId, EControllerOrderType _type, wObject _wObj) throws Exception
	{
		super(_rootInst, _sessionId, _type, _wObj);

		wArray wItems = (wArray)(_wObj.get(wDict.ITEMS));
		// When get returns null for ITEMS, the map simply stays empty.
		if(null != wItems)
		{
			for(wObject wItem:wItems.getItems())
			{
				CConfigurationRecord cr = new CConfigurationRecord(wItem);
				crs.put(cr.getId(), cr);
			}
		}
	}
	
	@Override
	public wObject getWObjs() throws Exception
	{
		wObject wResult = super.getWObjs();
		wArray wItems = new wArray(wDict.ITEMS);
		// HashMap iteration order is unspecified, so the records are sorted to give a stable
		// output; ids 3, 1, 2 are written as 1, 2, 3.
		LinkedList<ConfigurationRecord> sortedCrs = new LinkedList<ConfigurationRecord>(crs.values());
		sortedCrs.sort(new Comparator<ConfigurationRecord>()
		{
			public int compare(ConfigurationRecord cr1, ConfigurationRecord cr2)
			{
				return Integer.compare(cr1.getId(), cr2.getId());
			}
		});
		for(ConfigurationRecord cr:sortedCrs)
		{
			wItems.add(CConfigurationRecord.getWObjs(cr));
		}
		wResult.add(wItems);

		return wResult;
	}
	
	@Override
	public void exec()
	{
		if(null != item)
		{
			// A device gets the order queued and then an inquiry request with false.
			if(item instanceof Device)
			{
				((Device)item).addOrder(this);
				((Device)item).inquiryRequest(false);
			}
			else if(item instanceof Gateway)
			{
				EProcResult result = ((Gateway)item).addOrder(this);
				// IN_ORDER means the gateway queued the order and the result stays pending; any
				// other value becomes the final result at once.
				if(EProcResult.IN_ORDER != result)
					setEpr(result);
			}
		}
	}
	
	/**
	 * Returns the live map, so changes made through it show up in getWObjs.
	 */
	public HashMap<Integer, ConfigurationRecord> getCRs()
	{
		return crs;
	}
}

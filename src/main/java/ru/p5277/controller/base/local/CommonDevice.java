/*
 * Holds the shared state of a project device or gateway. The constructor reads the vendor, device,
 * gateway, comment and owner interface ids from a wObject, parses the params and caches the value
 * of the first UID param; getWObjs writes the same fields back. Each operation method logs and
 * then delegates to the attached Instance, answering UNSUPPORTED while none is attached. addOrder
 * links the item to the runtime: it climbs to the top gateway, gets that gateway's interrogator
 * from the controller, initializes the item on first use and queues the order there.
 */
package ru.p5277.controller.base.local;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.local.orders.Order;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public abstract class CommonDevice extends ProjectItem<Project>
{
	protected int deviceId;
	protected int vendorId;
	protected String comment;
	/**
	 * May be null; addOrder then asks the controller for its gateway-less interrogator, and
	 * getParentGateway returns null.
	 */
	protected Long gatewayId;
	protected Integer ownerIfaceId = null;
	protected InterfaceInfo ifaceInfo = null;
	protected Interface iface = null;
	protected ProjectItemsContainer<Param> params;
	
	/**
	 * Set in the constructor from the first UID-typed param, or null when there is none.
	 */
	protected String uid = null;
		
	protected boolean initialized = false;
	/**
	 * While this is null, every delegating operation below returns UNSUPPORTED.
	 */
	protected Instance instance = null;
	
	public CommonDevice(c5277Instance _rootInst, Project _project, wObject _wObj) throws Exception
	{
		super(_rootInst, _project, _wObj);

		vendorId = _wObj.get(wDict.VENDOR_ID).getInteger();
		deviceId = _wObj.get(wDict.DEVICE_ID).getInteger();
		gatewayId = _wObj.get(wDict.GATEWAY_ID).getLong();
		comment = _wObj.get(wDict.COMMENT).getString();
		ownerIfaceId = _wObj.get(wDict.OWNER_IFACE_ID).getInteger();

		if(_wObj.contains(wDict.IFACE))
			ifaceInfo = new InterfaceInfo(_rootInst, _wObj.get(wDict.IFACE));

		params = Param.parseJson(_rootInst, _wObj, this);
		
		// Must run after params is parsed, because getParamByType scans it.
		Param uidParam = getParamByType(EParamType.UID);
		uid = null == uidParam ? null : uidParam.getValue();
	}

	@Override
	public wObject getWObjs() throws Exception
	{
		wObject result = super.getWObjs();

		result.add(new wNumber(wDict.VENDOR_ID, vendorId));
		result.add(new wNumber(wDict.DEVICE_ID, deviceId));
		result.add(new wString(wDict.COMMENT, comment));
		result.add(new wNumber(wDict.GATEWAY_ID, gatewayId));
		result.add(new wNumber(wDict.OWNER_IFACE_ID, ownerIfaceId));

		// The interface block is written only when one was read, matching the constructor's
		// contains check, and is re-tagged with the IFACE id so it parses back the same way.
		if(null != ifaceInfo)
		{
			wObject wIface = ifaceInfo.getWObjs();
			wIface.setId(wDict.IFACE);
			result.add(wIface);
		}

		wArray wParams = new wArray(wDict.PARAMS);
		for(Param param:params.values())
			wParams.add(param.getWObjs());

		result.add(wParams);
		
		return result;
	}

	public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _crs, boolean _UIdAddressing, ELang _lang)
	{
		EProcResult result = EProcResult.UNSUPPORTED;
		
		rootInst.log(ELogType.ERR, this.toString(), " get configuration");
		
		// Each delegating method follows the same pattern: the result stays UNSUPPORTED unless an
		// instance is attached, and the instance's own result is returned unchanged.
		if(null!=instance)
			result = instance.getConfiguration(_crs, _UIdAddressing, _lang);
		
		return result;
	}

	public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _crs, boolean _UIdAddressing, ELang _lang)
	{
		EProcResult result = EProcResult.UNSUPPORTED;
		
		rootInst.log(ELogType.ERR, this.toString(), " set configuration");
		
		if(null!=instance)
			result = instance.setConfiguration(_crs, _UIdAddressing, _lang);
		
		return result;
	}

	public EProcResult getInfo(DeviceInfo _di, boolean _UIdAddressing)
	{
		EProcResult result = EProcResult.UNSUPPORTED;
		
		rootInst.log(ELogType.ERR, this.toString(), " get info");
		
		if(null!=instance)
			result = instance.info(_di, _UIdAddressing);
		
		return result;
	}

	public EProcResult restart(boolean _UIdAddressing)
	{
		EProcResult result = EProcResult.UNSUPPORTED;
		
		rootInst.log(ELogType.ERR, this.toString(), " restart");
		
		if(null!=instance)
			result = instance.restart(_UIdAddressing);
		
		return result;
	}
	
	public EProcResult reset(boolean _UIdAddressing)
	{
		EProcResult result = EProcResult.UNSUPPORTED;
		
		rootInst.log(ELogType.ERR, this.toString(), " reset");
		
		if(null!=instance)
			result = instance.reset(_UIdAddressing);

		return result;
	}

	public EProcResult fullReset(boolean _UIdAddressing)
	{
		EProcResult result = EProcResult.UNSUPPORTED;
		
		rootInst.log(ELogType.ERR, this.toString(), " hard reset");
		
		if(null!=instance)
			result = instance.fullReset(_UIdAddressing);
		
		return result;
	}
	
	public EProcResult discovery(HashMap<Integer, ConfigurationRecord> _crs, boolean _UIdAddressing, ELang _lang)
	{
		EProcResult result = EProcResult.UNSUPPORTED;
		
		rootInst.log(ELogType.ERR, this.toString(), " get configuration");
		
		if(null!=instance)
			result = ((DeviceInstance)instance).discovery(_crs, _UIdAddressing, _lang);
		
		return result;
	}

	public ProjectItemsContainer<Param> getParams()
	{
		return params;
	}

	public Param getParamByType(EParamType _type)
	{
		// Linear scan of params: the first param whose type id matches wins, and null means there
		// is no match.
		Param result = null;
		for(Param param:params.values())
		{
			if(param.getTypeId() == _type.getId())
			{
				result = param;
				break;
			}
		}
		return result;
	}
	
	public HashMap<Integer,String> getParamsMap()
	{
		// Example key: subtype 2 and type 5 give (2 << 24) | 5 = 33554437, while a param without a
		// subtype uses 5 alone. When two params share a key, only the value of the last one
		// visited is kept.
		HashMap<Integer, String> result = new HashMap<>();
		
		// key: subtype in the high byte (if present), type id in the lower bits
		for(Param param:params.values() )
			result.put(null==param.getSubtypeId() ? param.getTypeId() : param.getSubtypeId().intValue() << 24 | param.getTypeId(), param.getValue());
		
		return result;
	}
	
	public EProcResult addOrder(Order _order)
	{
		EProcResult result = EProcResult.REJECTED;
		
		// Climbs the parent links from the direct gateway to the top one, because the interrogator
		// is looked up by the top gateway's UID.
		Gateway rootGateway = null == gatewayId ? null : project.getGateway(gatewayId);

		if(null != rootGateway)
			while(null != rootGateway.getParentGateway())
				rootGateway = rootGateway.getParentGateway();

		Interrogator interrogator = null;

		if(null != rootGateway && null != rootGateway.getUId())
			interrogator = project.getController().getInterrogatorByGatewayUId(rootGateway.getUId());
		
		// With no bound interrogator, or no gateway at all, the controller is asked to create one.
		// A null root gateway yields the shared system interrogator. If the interface cannot be
		// set up, null comes back and the result stays REJECTED.
		if(null == interrogator)
			interrogator = project.getController().addInterrogator(rootGateway);
		
		if(null != interrogator)
		{
			// Lazy first-use init: a Device initializes itself, while any other subclass is
			// treated as a Gateway and bound to the interrogator.
			if(!isInitialized())
			{
				if(this instanceof Device)
					((Device)this).init();
				else
					((Gateway)this).init(interrogator);
			}
			
			// Checked again because init may not succeed. The order is queued only for an
			// initialized item, and IN_ORDER means queued, not executed.
			if(isInitialized())
			{
				result = EProcResult.IN_ORDER;
				interrogator.addOrder(_order);
			}
		}
		
		return result;
	}
	
	public EProcResult fwUpdate(byte[] _fwData, byte[] _crc, final Instance.ProgressHandler _ph)
	{
		EProcResult result = EProcResult.UNSUPPORTED;
		
		rootInst.log(ELogType.ERR, this.toString(), " fw update");
		
		if(null!=instance)
		{
			try
			{
				// Unlike the other delegations, exceptions from the instance are logged here and
				// turned into FAULT instead of propagating.
				result = instance.fwUpdate(_fwData, _crc, _ph);
			}
			catch(Exception ex)
			{
				rootInst.log(ELogType.ERR, ex);
				result = EProcResult.FAULT;
			}
		}
			
		return result;
	}
	
	@Override
	public abstract boolean equals(ProjectItem _item) throws Exception;

	public abstract boolean isInitialized();

	public int getVendorId()
	{
		return vendorId;
	}

	public int getDeviceId()
	{
		return deviceId;
	}

	public String getUId()
	{
		return uid;
	}

	public void setComment(String _comment)
	{
		this.comment = _comment;
	}

	public Integer getOwnerIfaceId()
	{
		return ownerIfaceId;
	}

	public InterfaceInfo getIfaceInfo()
	{
		return ifaceInfo;
	}

	public Long getParentGatewayId()
	{
		return gatewayId;
	}

	public void setParentGatewayId(Long _gatewayId)
	{
		this.gatewayId = _gatewayId;
	}

	/**
	 * Resolved through the project on every call, so it follows whatever gatewayId
	 * setParentGatewayId last stored.
	 */
	public Gateway getParentGateway()
	{
		return null == gatewayId ? null : project.getGateway(gatewayId);
	}
}

/*
 * Represents the local controller and owns its runtime links. getInstance reads the type from a
 * wObject and builds the matching model class, whose constructor applies the comment, logging, log
 * level and license. Interrogators are kept by a unique interface key, along with an index from
 * gateway UID to interrogator that addInterrogator fills and that removeInterrogator and disable
 * clear. The addInterrogator overloads build the key from the owner interface text and selected
 * interface param values, create the real interface through getRealIface and start new
 * interrogators. enable starts every interface detector; disable shuts down detectors and
 * interrogators and empties both maps.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.ControllerInstance;
import c5277_interfaces.instances.ServiceInstance;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.database.CntrInterface;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.ServerBridge;
import ru.p5277.controller.base.local.interfaces.TCP_IP;
import ru.p5277.controller.base.local.interfaces.UDP_IP;
import ru.p5277.controller.base.local.interfaces.USB;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.p5277.controller.base.local.models.ByClient;
import ru.p5277.controller.base.local.models.Cloud;
import ru.p5277.controller.base.local.models.MobileDevice;
import ru.p5277.controller.base.local.models.NanoPi;
import ru.p5277.controller.base.local.models.OrangePi;
import ru.p5277.controller.base.local.models.PC;
import ru.p5277.controller.base.local.models.RaspberryPi;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Controller extends ControllerInstance
{
	protected c5277Instance rootInst;
	protected Long serial;
	protected EControllerType type = EControllerType.RELEASED;
	protected String comment = "";
	/**
	 * Mirrored into the log's remote-logging switch by both constructors and by setLogging.
	 */
	protected boolean logging;
	
	/**
	 * Keyed by the unique interface key: "system", "NO_IFACE", or the owner interface text
	 * followed by ":value" for each selected param.
	 */
	protected HashMap<String, Interrogator> interrogators = new HashMap<>();
	/**
	 * Several gateway UIDs may map to one interrogator; these entries are dropped together with
	 * their interrogator in removeInterrogator and disable.
	 */
	private HashMap<String, Interrogator> interrogatorsByGatewayUId = new HashMap<>();
	
	/**
	 * Interface detectors grouped by local interface type. This class only starts and stops them;
	 * getDetectors exposes the map itself.
	 */
	protected final HashMap<EInterfaceType/*localInterfaceType*/, HashSet<InterfaceDetector>> detectors = new HashMap<>();
	/**
	 * Serialized only by getWObjs(true).
	 */
	private byte[] license = null;

	/**
	 * Builds a controller with no serial, RELEASED type, an empty comment and remote logging
	 * switched off.
	 */
	public Controller(c5277Instance _rootInst)
	{
		super(_rootInst.getLog(), _rootInst.getTimeDelta());

		rootInst = _rootInst;
		serial = null;
		type = EControllerType.RELEASED;
		comment = "";
		logging = false;
		license = null;

		_rootInst.getLog().setRemoteLogging(logging);
	}

	/**
	 * Serial and type id are read unconditionally; comment, logging, log level and license keep
	 * their defaults when their keys are absent.
	 */
	public Controller(c5277Instance _inst, wObject _wObj)
	{
		super(_inst.getLog(), _inst.getTimeDelta());
		
		rootInst = _inst;
		serial = _wObj.get(wDict.SERIAL).getLong();
		type = EControllerType.fromInt(_wObj.get(wDict.TYPE_ID).getInteger());

		if(_wObj.contains(wDict.COMMENT))
			comment = _wObj.get(wDict.COMMENT).getString();

		if(_wObj.contains(wDict.LOGGING))
			logging = _wObj.get(wDict.LOGGING).getBoolean();

		if(_wObj.contains(wDict.LOG_LEVEL))
		{
			ELogLevel oldEll = rootInst.getLog().getLevel();
			ELogLevel newEll = ELogLevel.fromInt(_wObj.get(wDict.LOG_LEVEL).getInteger());

			// The level is changed, with a warning, only when it differs from the current one, so
			// reloading the same setting logs nothing.
			if(oldEll != newEll)
			{
				rootInst.log(ELogType.WRN, "Log level: " + newEll);
				rootInst.getLog().setLevel(newEll);
			}
		}

		if(_wObj.contains(wDict.LICENSE))
			license = _wObj.get(wDict.LICENSE).getBytes();
		
		rootInst.getLog().setRemoteLogging(logging);
	}

	/**
	 * Returns null after logging when the instance restricts the type and the read type differs,
	 * and also returns null for types without a case. Board families share a class and receive the
	 * type; for example, NANOPI_DUO builds a NanoPi given NANOPI_DUO.
	 */
	public static Controller getInstance(c5277Instance _inst, wObject _wObj) throws Exception
	{
		EControllerType type = EControllerType.fromInt(_wObj.get(wDict.TYPE_ID).getInteger());
		
		if(null != _inst.getAllowedType() && type != _inst.getAllowedType())
		{
			_inst.log(ELogType.ERR, "Not allowed controller type, got:" + type.toString() + ", expected:" + _inst.getAllowedType());
			return null;
		}

		switch(type)
		{
			case RELEASED:
				return new Controller(_inst, _wObj);
			case PC:
				return new PC(_inst, _wObj);
			case CLOUD:
				return new Cloud(_inst, _wObj);
			case NANOPI_NEO:
			case NANOPI_DUO:
				return new NanoPi(_inst, type, _wObj);
			case ORANGEPI_ZERO:
			case ORANGEPI_PC:
			case ORANGEPI_PC_PLUS:
				return new OrangePi(_inst, type, _wObj);
			case RASPBERRY_PI_V2:
				return new RaspberryPi(_inst, type, _wObj);
			case MOBILE_DEVICE:
				return new MobileDevice(_inst, _wObj);
			case BY_CLIENT:
				return new ByClient(_inst, _wObj);
			default:
				return null;
		}
	}

	/**
	 * Compares type only. As a side effect, when the types differ and this controller is not
	 * RELEASED, its comment and logging are copied onto the old controller.
	 */
	public boolean equals(Controller _oldController)
	{
		boolean equal = true;

		equal &= type == _oldController.getType();

		if(!equal && EControllerType.RELEASED != type)
		{
			_oldController.setComment(comment);
			_oldController.setLogging(logging);
		}
		
		return equal;
	}

	public wObject getWObjs() throws UnsupportedEncodingException
	{
		return getWObjs(false);
	}

	public wObject getWObjs(boolean _withLicense) throws UnsupportedEncodingException
	{
		wObject result = new wObject();

		result.add(new wNumber(wDict.SERIAL, serial));
		result.add(new wNumber(wDict.TYPE_ID, type.getId()));
		result.add(new wString(wDict.COMMENT, comment));
		result.add(new wNumber(wDict.START, rootInst.getStartTimestamp()));
		// TIMESTAMP is 0 while no project is loaded.
		result.add(new wNumber(wDict.TIMESTAMP, null == rootInst.getConfig().getProject() ? 0L : rootInst.getConfig().getProject().getTimestamp()));

		if(_withLicense)
			result.add(new wBytes(wDict.LICENSE, license));

		result.add(new wNumber(wDict.LOGGING, logging));

		return result;
	}

	public void enable()
	{
		// Starts every detector of every interface type.
		for(HashSet<InterfaceDetector> ids : detectors.values())
			for(InterfaceDetector detector : ids)
				detector.start();
	}

	@Override
	public void disable()
	{
		// Failures of the base shutdown and of each detector are logged and do not stop the
		// remaining steps.
		try
		{
			super.disable();
		}
		catch(Exception ex)
		{
			inst.log(ex);
		}
		
		for(HashSet<InterfaceDetector> ids : detectors.values())
		{
			for(InterfaceDetector detector : ids)
			{
				try
				{
					detector.disable();
				}
				catch(Exception ex)
				{
					inst.log(ELogType.ERR, ex);
				}
			}
		}

		// Iterating over a copy of the keys keeps the loop valid even if disabling an interrogator
		// changes the map; both maps are then emptied.
		for(String key:new LinkedList<>(interrogators.keySet()))
			interrogators.get(key).disable();

		interrogatorsByGatewayUId.clear();
		interrogators.clear();
	}

	/**
	 * Returns the interrogator only when this call created it. For an existing key it returns
	 * null, but still binds the given gateway UIDs to the existing interrogator and initializes
	 * the matching gateways. Unlike the other overloads, it does not start the interrogator.
	 */
	public Interrogator addInterrogator(String _uniqIfaceInfo, RealInterface _realIface, HashSet<String> _gatewayUIds)
	{
		Interrogator result = null;

		Interrogator interrogator = interrogators.get(_uniqIfaceInfo);

		if(null == interrogator)
		{
			interrogator = new Interrogator(rootInst, _uniqIfaceInfo, _realIface);
			interrogators.put(_uniqIfaceInfo, interrogator);
			result = interrogator;
		}
		
		if(null != _gatewayUIds)
		{
			for(String gatewayUId : _gatewayUIds)
			{
				interrogatorsByGatewayUId.put(gatewayUId, interrogator);
				// A UID that has no gateway in the project is still bound in the index.
				Gateway gateway = rootInst.getConfig().getProject().getGatewayByUId(gatewayUId);

				if(null != gateway)
					gateway.init(interrogator);
			}
		}

		return result;
	}

	public Interrogator removeInterrogator(String _ifaceId)
	{
		Interrogator interrogator = interrogators.remove(_ifaceId);
		
		if(null != interrogator)
		{
			// Walks a copy of the keys so entries can be removed; every UID bound to this exact
			// object (identity comparison) is unbound.
			for(String gatewayUId : new ArrayList<>(interrogatorsByGatewayUId.keySet()))
			{
				Interrogator bound = interrogatorsByGatewayUId.get(gatewayUId);
				
				if(null != bound  && bound == interrogator)
					interrogatorsByGatewayUId.remove(gatewayUId);
			}
		}
		
		return interrogator;
	}
	
	public Interrogator getInterrogatorByGatewayUId(String _gatewayUId)
	{
		return interrogatorsByGatewayUId.get(_gatewayUId);
	}
	
	public Interrogator addInterrogator(Gateway _rootGateway)
	{
		// With no root gateway, all callers share one interrogator under the "system" key, which
		// has no real interface and is created and started on first use.
		if(null == _rootGateway)
		{
			String uniqKey = "system";
			Interrogator interrogator = interrogators.get(uniqKey);
			
			if(null == interrogator)
			{
				interrogator = new Interrogator(rootInst, uniqKey, null);
				interrogators.put(uniqKey, interrogator);
				interrogator.start();
			}
			
			return interrogator;
		}
		
		// The key starts with the owner interface text, and for each id from getUptIds the
		// gateway's interface param value is appended after ":". For example, ids {3, 7} where
		// only 3 has the value "x" give "<iface>:x", and an error is logged for 7.
		CntrInterface oiface = rootInst.getConfig().getProject().getControllerIfaces().get(_rootGateway.getOwnerIfaceId());
		
		if(null != oiface)
		{
			int[] uptIds = oiface.getUptIds();
			StringBuilder uniqKey = new StringBuilder();
			uniqKey.append(oiface.toString());

			if(null != uptIds)
			{
				for(int uptId : uptIds)
				{
					String paramValue = _rootGateway.getIfaceInfo().getParamsMap().get(uptId);
	
					if(null != paramValue)
					{
						uniqKey.append(":");
						uniqKey.append(paramValue);
					}
					else
						inst.log(ELogType.ERR, this.toString(), "absent upt id:" + Integer.toString(uptId) + " for iface:" + oiface.toString());
				}
			}
	
			// An interrogator already stored under this key is reused as is, without touching its
			// interface or initializing the gateway again.
			Interrogator interrogator = interrogators.get(uniqKey.toString());

			if(null == interrogator)
			{
				// getRealIface gives null for an interface type this controller does not build; the
				// interrogator is registered and started only if init returns OK, otherwise null is
				// returned.
				RealInterface realIface = getRealIface(oiface.getType(), oiface.getNum());
				EProcResult epr = null == realIface ? EProcResult.UNSUPPORTED : realIface.init(_rootGateway.getIfaceInfo().getParamsMap());
				
				if(EProcResult.OK == epr)
				{
					interrogator = new Interrogator(rootInst, uniqKey.toString(), realIface);
					interrogators.put(uniqKey.toString(), interrogator);
					// The gateway is bound before the interrogator starts running.
					_rootGateway.init(interrogator);
					interrogator.start();
				}
			}
			
			return interrogator;
		}
		else
			inst.log(ELogType.ERR, this.toString(), "unsupported controller's interface, out_iface_id:" + Long.toString(_rootGateway.getOwnerIfaceId()));

		return null;
	}

	/**
	 * The key is built only when the interface, the info and the real interface are all given.
	 * Otherwise the key is "NO_IFACE", and that interrogator is created with 4 instead of 1 as its
	 * last constructor argument.
	 */
	public Interrogator addInterrogator(CntrInterface _oIface, InterfaceInfo _ifaceInfo, RealInterface _realIface)
	{
		int[] uptIds = null;
		StringBuilder uniqKey = new StringBuilder();
		
		boolean noIface = false;
		
		if(null != _oIface && null != _ifaceInfo && null != _realIface)
		{
			uptIds = _oIface.getUptIds();
			uniqKey.append(_oIface.toString());
	
			if(null != uptIds)
			{
				for(int uptId : uptIds)
				{
					String paramValue = _ifaceInfo.getParamsMap().get(uptId);
	
					if(null != paramValue)
					{
						uniqKey.append(":");
						uniqKey.append(paramValue);
					}
					else
						inst.log(ELogType.ERR, this.toString(), "absent upt id:" + Integer.toString(uptId) + " for iface:" + _oIface.toString());
				}
			}
		}
		else
		{
			uniqKey.append("NO_IFACE");
			noIface = true;
		}

		Interrogator interrogator = null;
		// A null real interface counts as OK without init. A given one is initialized on every
		// call, even when an interrogator already exists under the key, and a non-OK result makes
		// the method return null.
		EProcResult epr = null == _realIface ? EProcResult.OK : _realIface.init(null == _ifaceInfo ? null : _ifaceInfo.getParamsMap());

		if(EProcResult.OK == epr)
		{
			interrogator = interrogators.get(uniqKey.toString());

			if(null == interrogator)
			{
				interrogator = new Interrogator(rootInst, uniqKey.toString(), _realIface, noIface ? 4 : 1);
				interrogators.put(uniqKey.toString(), interrogator);
				interrogator.start();
			}
		}

		return interrogator;
	}

	/**
	 * Creates a new interface object on each call. SERVER_BRIDGE is built only when this
	 * controller's type is not BY_CLIENT. Any other unlisted type gives null, as does a
	 * constructor that throws, whose exception is printed and logged.
	 */
	public RealInterface getRealIface(EInterfaceType _eit, Integer _ifaceNum)
	{
		RealInterface result = null;

		try
		{
			switch(_eit)
			{
				case USB:
					result = new USB(rootInst);
					break;
				case TCP_IP:
					result = new TCP_IP(rootInst);
					break;
				case UDP_IP:
					result = new UDP_IP(rootInst);
					break;
				default:
					if(EControllerType.BY_CLIENT != type && EInterfaceType.SERVER_BRIDGE == _eit)
						result = new ServerBridge(rootInst);
					break;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			inst.log(ELogType.ERR, ex);
		}
		
		return result;
	}

	/**
	 * A null vendor or device id matches any service, because && binds tighter than || and so each
	 * test runs only when its filter is set. Services are read from a copy of the map's values,
	 * and those without an instance are left out.
	 */
	public LinkedList<ServiceInstance> getServiceInstances(Integer _vendorId, Integer _deviceId)
	{
		LinkedList<ServiceInstance> result = new LinkedList<ServiceInstance>();
		
		for(Service service : new LinkedList<Service>(rootInst.getConfig().getProject().getServices().values()))
		{
			if(null != _vendorId && service.getVendorId()!=_vendorId || null != _deviceId && service.getDeviceId()!=_deviceId)
				continue;

			ServiceInstance si = service.getInstance();

			if(null != si)
				result.add(si);
		}

		return result;
	}

	public HashMap<EInterfaceType, HashSet<InterfaceDetector>> getDetectors()
	{
		return detectors;
	}
	
	public Long getSerial()
	{
		return serial;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String _comment)
	{
		this.comment = _comment;
	}

	public boolean isLogging()
	{
		return logging;
	}

	public void setLogging(boolean _logging)
	{
		this.logging = _logging;

		// Applied to the log at once, not only on the next load.
		rootInst.getLog().setRemoteLogging(_logging);
	}

	public EControllerType getType()
	{
		return type;
	}

	public byte[] getLicense()
	{
		return license;
	}

	public void setLicense(byte[] _license)
	{
		license = _license;
	}
	
	@Override
	public String toString()
	{
		// Used as the tag in this class's log messages.
		return this.getClass().getSimpleName();
	}

	/**
	 * Default GPIO behaviour for a controller without GPIO: open and close report UNSUPPORTED, set
	 * does nothing and get reads false.
	 */
	public EProcResult gpioOpen(int _num, EGPIOMode _mode)
	{
		return EProcResult.UNSUPPORTED;
	}

	public void gpioSet(int _num, boolean _state)
	{
	}
	
	public boolean gpioGet(int _num)
	{
		return false;
	}
	
	public EProcResult gpioClose(int _num)
	{
		return EProcResult.UNSUPPORTED;
	}

	@Override
	public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public EProcResult info(DeviceInfo _info, boolean _UIdAddressing)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

}

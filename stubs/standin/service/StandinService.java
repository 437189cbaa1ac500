// Stand-in service libraries' common base: what the stand-in service libraries of this package
// share (log, handler, params; the device members of Instance answer UNSUPPORTED). No vendor's code.
package standin.service;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.ServiceInstance;

import java.util.HashMap;

/**
 * A service library loaded by the controller's Loader with its (LogHandler, long) constructor and
 * given its params (by EParamType id) and handler in init.
 */
public abstract class StandinService implements ServiceInstance
{
	protected final LogHandler log;
	protected volatile ServiceHandler handler = null;
	protected HashMap<Integer, String> params = new HashMap<>();

	public StandinService(LogHandler _log, long _timeDelta)
	{
		log = _log;
	}

	@Override
	public EProcResult init(HashMap<Integer, String> _params, ServiceHandler _handler)
	{
		if(null != _params)
			params = _params;
		handler = _handler;
		return EProcResult.OK;
	}

	@Override
	public void disable()
	{
	}

	/**
	 * The UID param, or null.
	 */
	@Override
	public String getUId()
	{
		return params.get(EParamType.UID.getId());
	}

	@Override
	public void updateTimeDelta(long _timeDelta)
	{
	}

	@Override
	public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _crs, boolean _UIdAddressing, ELang _lang)
	{
		return EProcResult.UNSUPPORTED;
	}

	@Override
	public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _crs, boolean _UIdAddressing, ELang _lang)
	{
		return EProcResult.UNSUPPORTED;
	}

	@Override
	public EProcResult info(DeviceInfo _info, boolean _UIdAddressing)
	{
		return EProcResult.UNSUPPORTED;
	}

	@Override
	public EProcResult restart(boolean _UIdAddressing)
	{
		return EProcResult.UNSUPPORTED;
	}

	@Override
	public EProcResult reset(boolean _UIdAddressing)
	{
		return EProcResult.UNSUPPORTED;
	}

	@Override
	public EProcResult fullReset(boolean _UIdAddressing)
	{
		return EProcResult.UNSUPPORTED;
	}

	@Override
	public EProcResult fwUpdate(byte[] _fw, byte[] _crc, ProgressHandler _ph)
	{
		return EProcResult.UNSUPPORTED;
	}

	@Override
	public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events)
	{
		return EProcResult.UNSUPPORTED;
	}

	@Override
	public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param)
	{
		return EProcResult.UNSUPPORTED;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}
}

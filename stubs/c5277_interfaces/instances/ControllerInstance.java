// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.instances;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

/**
 * Base of the controller's own instance; what a controller does not offer answers UNSUPPORTED.
 */
public abstract class ControllerInstance implements Instance
{
	protected final LogHandler inst;

	/**
	 * _timeDelta is not kept: nothing here reads it.
	 */
	public ControllerInstance(LogHandler _log, long _timeDelta)
	{
		inst = _log;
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
	public void disable()
	{
	}

	@Override
	public void updateTimeDelta(long _timeDelta)
	{
	}

	/**
	 * The controller has no UID of its own.
	 */
	@Override
	public String getUId()
	{
		return null;
	}
}

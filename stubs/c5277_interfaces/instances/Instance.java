// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.instances;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;

import java.util.HashMap;

/**
 * A loaded library bound to one device, gateway, service or the controller itself.
 */
public interface Instance
{
	EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _crs, boolean _UIdAddressing, ELang _lang);

	EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _crs, boolean _UIdAddressing, ELang _lang);

	EProcResult info(DeviceInfo _info, boolean _UIdAddressing);

	EProcResult restart(boolean _UIdAddressing);

	EProcResult reset(boolean _UIdAddressing);

	EProcResult fullReset(boolean _UIdAddressing);

	/**
	 * IN_ORDER means the final result comes later through the progress handler.
	 */
	EProcResult fwUpdate(byte[] _fw, byte[] _crc, ProgressHandler _ph) throws Exception;

	void disable();

	/**
	 * Difference between the server clock and the local one, in ms.
	 */
	void updateTimeDelta(long _timeDelta);

	/**
	 * Fills _measures (keys: subtype << 24 | EMeasureType id, values of the type's EVarType) and
	 * _events (any keys).
	 */
	EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events);

	EProcResult exec(ECommandType _command, int _channelNum, byte[] _param) throws Exception;

	String getUId();

	/**
	 * Receives progress of a long operation: a null result is a progress report only, a non-null
	 * one the final result.
	 */
	public abstract class ProgressHandler
	{
		/**
		 * Last reported percents, for subclasses.
		 */
		protected Integer percents = null;

		public abstract void update(EProcResult _result, int _percents);
	}
}

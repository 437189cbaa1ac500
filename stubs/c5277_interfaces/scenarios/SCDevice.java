// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.scenarios;

import c5277_interfaces.enums.EParamType;

import java.util.Map;

/**
 * A device as a script would see it; no script is handed one, so nothing is kept.
 */
public class SCDevice
{
	public SCDevice(long _id, String _UId, long _typeId, Long _placeId, String _name, Map<EParamType, String> _params)
	{
	}
}

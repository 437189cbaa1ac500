// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.scenarios;

import c5277_interfaces.enums.EParamType;

import java.util.Map;

/**
 * A device as a script sees it.
 */
public class SCDevice
{
	public final long id;
	public final String UId;
	public final long typeId;
	public final Long placeId;
	public final String name;
	public final Map<EParamType, String> params;

	public SCDevice(long _id, String _UId, long _typeId, Long _placeId, String _name, Map<EParamType, String> _params)
	{
		id = _id;
		UId = _UId;
		typeId = _typeId;
		placeId = _placeId;
		name = _name;
		params = _params;
	}
}

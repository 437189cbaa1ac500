// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Measure kinds with the type of their values. Ids share one space with the project's own
 * measure ids (1..6, enums/EIntMeasureType): NETWORK_STATUS (3) and MODE (4) are the same measures
 * there, device measures start at 16. Ids stay below 2^24 (a subtype goes in the top byte).
 */
public enum EMeasureType
{
	UNKNOWN(0, EVarType.HEXBYTES),
	NETWORK_STATUS(3, EVarType.INTEGER),
	MODE(4, EVarType.INTEGER),
	CNTR_PORT(16, EVarType.BOOLEAN),
	DATAPACKET(17, EVarType.HEXBYTES),
	EVENT_TIMESTAMP(18, EVarType.TIMESTAMP),
	SWITCH_STATE(19, EVarType.BOOLEAN),
	LEVEL(20, EVarType.INTEGER),
	TEMPERATURE(21, EVarType.DOUBLE),
	HUMIDITY(22, EVarType.FLOAT);

	private static final Map<Integer, EMeasureType> ids = new HashMap<>();

	private final int id;
	private final EVarType varType;

	static
	{
		for(EMeasureType item : values())
			ids.put(item.id, item);
	}

	EMeasureType(int _id, EVarType _varType)
	{
		id = _id;
		varType = _varType;
	}

	public int getId()
	{
		return id;
	}

	public EVarType getVarType()
	{
		return varType;
	}

	/**
	 * Unknown ids map to UNKNOWN, so every key of a datashot has a name.
	 */
	public static EMeasureType fromInt(int _id)
	{
		return ids.getOrDefault(_id, UNKNOWN);
	}
}

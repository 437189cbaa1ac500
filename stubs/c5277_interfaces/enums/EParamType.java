// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameter types of devices, gateways and interfaces; ids stay below 2^24 (a subtype goes in the top byte).
 */
public enum EParamType
{
	UID(1),
	BUS_ADDR(2),
	MAC_ADDRESS(3),
	IP_ADDR(4),
	NET_PORT(5),
	BROADCAST(6),
	TIMEOUT(7),
	SERIAL_PORT_NAME(8),
	SERIAL_BAUDRATE(9),
	SERIAL_DATABIT_QNT(10),
	SERIAL_STOPBIT_QNT(11),
	BEFORE_CONNECT_DELAY(12),
	AFTER_CONNECT_DELAY(13);

	private static final Map<Integer, EParamType> ids = new HashMap<>();

	private final int id;

	static
	{
		for(EParamType item : values())
			ids.put(item.id, item);
	}

	EParamType(int _id)
	{
		id = _id;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static EParamType fromId(int _id)
	{
		return ids.get(_id);
	}
}

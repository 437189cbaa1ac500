// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Interface kinds; ids are stored in the project.
 */
public enum EInterfaceType
{
	UART(1),
	USB(2),
	TCP_IP(3),
	UDP_IP(4),
	I2C(5),
	TTL_GPIO(6),
	BLUETOOTH(7),
	SERVER_BRIDGE(8);

	private static final Map<Integer, EInterfaceType> ids = new HashMap<>();

	private final int id;

	static
	{
		for(EInterfaceType item : values())
			ids.put(item.id, item);
	}

	EInterfaceType(int _id)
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
	public static EInterfaceType fromInt(int _id)
	{
		return ids.get(_id);
	}
}

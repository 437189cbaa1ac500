// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Network status of a device; the id is sent as the NETWORK_STATUS measure.
 */
public enum ENetworkStatus
{
	READY(0),
	OK(1),
	UNSTABLE(2),
	INVALID_DATA(3),
	COMM_FAULT(4),
	UNREACHABLE(5),
	INIT_FAULT(6),
	FAULT(7),
	LIMIT(8);

	private static final Map<Integer, ENetworkStatus> ids = new HashMap<>();

	private final int id;

	static
	{
		for(ENetworkStatus item : values())
			ids.put(item.id, item);
	}

	ENetworkStatus(int _id)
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
	public static ENetworkStatus fromInt(int _id)
	{
		return ids.get(_id);
	}
}

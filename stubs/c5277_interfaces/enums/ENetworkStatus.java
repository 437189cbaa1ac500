// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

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

	private final int id;

	ENetworkStatus(int _id)
	{
		id = _id;
	}

	public int getId()
	{
		return id;
	}
}

// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of a library call; the id is sent as RESULT_ID.
 */
public enum EProcResult
{
	OK(0),
	IN_ORDER(1),
	ASYNC_WAIT(2),
	PARTIAL(3),
	SENSELESS(4),
	UNSUPPORTED(5),
	REJECTED(6),
	BUSY(7),
	TIMEOUT(8),
	BAD_CONNECTION(9),
	INVALID_DATA(10),
	FAULT(11);

	private static final Map<Integer, EProcResult> ids = new HashMap<>();

	private final int id;

	static
	{
		for(EProcResult item : values())
			ids.put(item.id, item);
	}

	EProcResult(int _id)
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
	public static EProcResult fromInt(int _id)
	{
		return ids.get(_id);
	}
}

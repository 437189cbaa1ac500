// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Log record types; ids match the project's log levels (ERR 1 .. PNC 5).
 */
public enum ELogType
{
	ERR(1),
	WRN(2),
	INF(3),
	DBG(4),
	PNC(5);

	private static final Map<Integer, ELogType> ids = new HashMap<>();

	private final int id;

	static
	{
		for(ELogType item : values())
			ids.put(item.id, item);
	}

	ELogType(int _id)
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
	public static ELogType fromInt(int _id)
	{
		return ids.get(_id);
	}
}

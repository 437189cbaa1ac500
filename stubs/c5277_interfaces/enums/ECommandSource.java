// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Who issued a command; the id is sent as SOURCE_ID.
 */
public enum ECommandSource
{
	CLIENT(1),
	SCENARIO(2),
	SCHEDULE(3),
	DEVICE(4);

	private static final Map<Integer, ECommandSource> ids = new HashMap<>();

	private final int id;

	static
	{
		for(ECommandSource item : values())
			ids.put(item.id, item);
	}

	ECommandSource(int _id)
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
	public static ECommandSource fromInt(int _id)
	{
		return ids.get(_id);
	}
}

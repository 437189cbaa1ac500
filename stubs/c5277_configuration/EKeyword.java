// Stand-in written for this project from its callers; it replaces the maker's plug-in configuration library.
package c5277_configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Keywords marking configuration records with a known meaning; the id is sent as KEY.
 */
public enum EKeyword
{
	UID(1),
	BUS_ADDR(2),
	PASSWORD(3);

	private static final Map<Integer, EKeyword> ids = new HashMap<>();

	private final int id;

	static
	{
		for(EKeyword item : values())
			ids.put(item.id, item);
	}

	EKeyword(int _id)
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
	public static EKeyword fromInt(int _id)
	{
		return ids.get(_id);
	}
}

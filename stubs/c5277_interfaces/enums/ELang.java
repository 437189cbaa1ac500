// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Language of texts a library returns.
 */
public enum ELang
{
	ENG(0),
	RUS(1);

	private static final Map<Integer, ELang> ids = new HashMap<>();

	private final int id;

	static
	{
		for(ELang item : values())
			ids.put(item.id, item);
	}

	ELang(int _id)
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
	public static ELang fromInt(int _id)
	{
		return ids.get(_id);
	}
}

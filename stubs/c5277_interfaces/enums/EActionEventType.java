// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of action events a device reports (e.g. a button press).
 */
public enum EActionEventType
{
	PRESS(1),
	LONG_PRESS(2),
	DOUBLE_PRESS(3),
	ALARM(4);

	private static final Map<Integer, EActionEventType> ids = new HashMap<>();

	private final int id;

	static
	{
		for(EActionEventType item : values())
			ids.put(item.id, item);
	}

	EActionEventType(int _id)
	{
		id = _id;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static EActionEventType fromInt(int _id)
	{
		return ids.get(_id);
	}
}

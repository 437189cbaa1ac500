// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Command types; ids fit one byte (the SET_TIMER parameter carries them as single bytes).
 */
public enum ECommandType
{
	CANCEL(0),
	TURN_ON(1),
	TURN_OFF(2),
	SWITCH(3),
	SET_VALUE(4),
	SET_MODE(5),
	SET_POWER(6),
	SET_TIMER(7),
	EXECUTE(8);

	private static final Map<Integer, ECommandType> ids = new HashMap<>();

	private final int id;

	static
	{
		for(ECommandType item : values())
			ids.put(item.id, item);
	}

	ECommandType(int _id)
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
	public static ECommandType fromInt(int _id)
	{
		return ids.get(_id);
	}
}

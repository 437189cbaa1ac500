// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Interrogation periods; the period is in ms. BY_LOCATION (a device follows its location) has no
 * period of its own and gets Long.MAX_VALUE.
 */
public enum EInterrogatePeriod
{
	BY_LOCATION(0, Long.MAX_VALUE),
	PER_MINUTE(1, 60 * 1000L),
	PER_5_MINUTE(2, 5 * 60 * 1000L),
	PER_10_MINUTE(3, 10 * 60 * 1000L),
	PER_15_MINUTE(4, 15 * 60 * 1000L),
	PER_HALF_HOUR(5, 30 * 60 * 1000L),
	PER_HOUR(6, 60 * 60 * 1000L);

	private static final Map<Integer, EInterrogatePeriod> ids = new HashMap<>();

	private final int id;
	private final long period;

	static
	{
		for(EInterrogatePeriod item : values())
			ids.put(item.id, item);
	}

	EInterrogatePeriod(int _id, long _period)
	{
		id = _id;
		period = _period;
	}

	public int getId()
	{
		return id;
	}

	public long getPeriod()
	{
		return period;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public static EInterrogatePeriod fromInt(int _id)
	{
		return ids.get(_id);
	}
}

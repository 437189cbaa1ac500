// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.events;

import java.util.Map;

/**
 * Something a device reports during an inquiry. Measures are keyed like the measures map
 * (subtype << 24 | EMeasureType id).
 */
public abstract class Event
{
	private final long timestamp;
	private final boolean overflow;
	private final Map<Integer, Object> measures;

	/**
	 * @param _timestamp epoch ms
	 * @param _overflow true when the device lost older records
	 * @param _measures the measures, or null
	 */
	protected Event(long _timestamp, boolean _overflow, Map<Integer, Object> _measures)
	{
		timestamp = _timestamp;
		overflow = _overflow;
		measures = _measures;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public boolean isOverflow()
	{
		return overflow;
	}

	public Map<Integer, Object> getMeasures()
	{
		return measures;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " ts:" + timestamp + (overflow ? " overflow" : "") + (null == measures ? "" : " " + measures);
	}
}

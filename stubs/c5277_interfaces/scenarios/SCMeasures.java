// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.scenarios;

import java.util.Map;

/**
 * Measures of one device as a script sees them.
 */
public class SCMeasures
{
	private final long timestamp;
	private final Map<Integer, Object> measures;

	/**
	 * @param _timestamp epoch ms of the measures
	 * @param _measures by (subtype << 24 | EMeasureType id)
	 */
	public SCMeasures(long _timestamp, Map<Integer, Object> _measures)
	{
		timestamp = _timestamp;
		measures = _measures;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public Map<Integer, Object> getMeasures()
	{
		return measures;
	}
}

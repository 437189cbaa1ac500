// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.scenarios;

import java.util.Map;

/**
 * Measures of one device handed to a script; no script here reads them, so nothing is kept.
 */
public class SCMeasures
{
	/**
	 * @param _timestamp epoch ms of the measures
	 * @param _measures by (subtype << 24 | EMeasureType id)
	 */
	public SCMeasures(long _timestamp, Map<Integer, Object> _measures)
	{
	}
}

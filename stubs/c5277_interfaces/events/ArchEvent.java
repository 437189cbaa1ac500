// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.events;

import java.util.Map;

/**
 * Archived measures the device stored at the given time.
 */
public class ArchEvent extends Event
{
	public ArchEvent(long _timestamp, boolean _overflow, Map<Integer, Object> _measures)
	{
		super(_timestamp, _overflow, _measures);
	}
}

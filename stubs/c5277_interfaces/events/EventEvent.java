// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.events;

import java.util.Map;

/**
 * An event record of the device with the measures taken at the given time.
 */
public class EventEvent extends Event
{
	public EventEvent(long _timestamp, boolean _overflow, Map<Integer, Object> _measures)
	{
		super(_timestamp, _overflow, _measures);
	}
}

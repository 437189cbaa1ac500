// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.events;

/**
 * The device (re)started at the given time.
 */
public class StartEvent extends Event
{
	public StartEvent(long _timestamp)
	{
		super(_timestamp, false, null);
	}
}

// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.events;

import c5277_interfaces.enums.EActionEventType;

import java.util.Map;

/**
 * An action on the device (e.g. a button press) that scenarios can react to.
 */
public class ActionEvent extends Event
{
	private final EActionEventType type;

	public ActionEvent(EActionEventType _type, long _timestamp, Map<Integer, Object> _measures)
	{
		super(_timestamp, false, _measures);
		type = _type;
	}

	public EActionEventType getType()
	{
		return type;
	}
}

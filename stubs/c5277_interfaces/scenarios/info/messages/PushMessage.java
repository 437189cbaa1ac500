// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.scenarios.info.messages;

import java.util.Collection;

/**
 * A push notification with a title.
 */
public class PushMessage extends Message
{
	private final String title;

	public PushMessage(Collection<Long> _users, String _title, String _text)
	{
		super(EMessageType.PUSH, _users, _text);
		title = _title;
	}

	public String getTitle()
	{
		return title;
	}
}

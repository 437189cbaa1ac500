// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.scenarios.info.messages;

import java.util.Collection;

/**
 * An instant message with a title.
 */
public class IMMessage extends Message
{
	private final String title;

	public IMMessage(Collection<Long> _users, String _title, String _text)
	{
		super(EMessageType.IM, _users, _text);
		title = _title;
	}

	public String getTitle()
	{
		return title;
	}
}

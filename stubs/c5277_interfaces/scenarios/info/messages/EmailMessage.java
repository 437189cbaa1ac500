// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.scenarios.info.messages;

import java.util.Collection;
import java.util.Map;

/**
 * An e-mail with a title and attachments (body by file name).
 */
public class EmailMessage extends Message
{
	private final String title;
	private final Map<String, String> attach;

	public EmailMessage(Collection<Long> _users, String _title, String _text, Map<String, String> _attach)
	{
		super(EMessageType.EMAIL, _users, _text);
		title = _title;
		attach = _attach;
	}

	public String getTitle()
	{
		return title;
	}

	public Map<String, String> getAttach()
	{
		return attach;
	}
}

// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.scenarios.info.messages;

import java.util.Collection;

/**
 * A message a script asks to send to users; an SMS has text only.
 */
public class Message
{
	/**
	 * Message kinds; the letter is sent as the type.
	 */
	public enum EMessageType
	{
		EMAIL("E"),
		IM("I"),
		PUSH("P"),
		SMS("S");

		private final String letter;

		EMessageType(String _letter)
		{
			letter = _letter;
		}

		public String getLetter()
		{
			return letter;
		}
	}

	private final EMessageType type;
	private final Collection<Long> users;
	private final String text;

	protected Message(EMessageType _type, Collection<Long> _users, String _text)
	{
		type = _type;
		users = _users;
		text = _text;
	}

	public EMessageType getType()
	{
		return type;
	}

	public Collection<Long> getUsers()
	{
		return users;
	}

	public String getText()
	{
		return text;
	}
}

// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

/**
 * Who issued a command; the id is sent as SOURCE_ID.
 */
public enum ECommandSource
{
	CLIENT(1),
	SCENARIO(2),
	SCHEDULE(3);

	private final int id;

	ECommandSource(int _id)
	{
		id = _id;
	}

	public int getId()
	{
		return id;
	}
}

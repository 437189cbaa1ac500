// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

/**
 * Log record types; ids match the project's log levels (ERR 1 .. PNC 5).
 */
public enum ELogType
{
	ERR(1),
	WRN(2),
	INF(3),
	DBG(4),
	PNC(5);

	private final int id;

	ELogType(int _id)
	{
		id = _id;
	}

	public int getId()
	{
		return id;
	}
}

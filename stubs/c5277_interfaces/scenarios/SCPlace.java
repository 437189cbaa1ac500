// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.scenarios;

/**
 * A place of a location as a script sees it.
 */
public class SCPlace
{
	public final long id;
	public final String name;

	public SCPlace(long _id, String _name)
	{
		id = _id;
		name = _name;
	}
}

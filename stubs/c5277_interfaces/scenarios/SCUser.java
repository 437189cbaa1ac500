// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.scenarios;

/**
 * A project user as a script sees it.
 */
public class SCUser
{
	public final long id;
	public final String login;

	public SCUser(long _id, String _login)
	{
		id = _id;
		login = _login;
	}
}

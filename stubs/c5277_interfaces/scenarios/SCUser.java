// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.scenarios;

/**
 * A project user as a script would see it; no script is handed one, so nothing is kept.
 */
public class SCUser
{
	public SCUser(long _id, String _login)
	{
	}
}

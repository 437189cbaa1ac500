// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces;

/**
 * Named string variables kept by the host application; each library gets its own fork.
 */
public interface DeviceStorage
{
	/**
	 * Storage of its own for the given id.
	 */
	DeviceStorage fork(String _id);

	void writeVar(String _name, String _value) throws Exception;

	/**
	 * Returns null when the variable was never written.
	 */
	String readVar(String _name) throws Exception;
}

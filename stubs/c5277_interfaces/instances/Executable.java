// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.instances;

/**
 * Library that can run shell commands.
 */
public interface Executable
{
	/**
	 * Returns the exit code.
	 */
	int shellExec(String... _args) throws Exception;
}

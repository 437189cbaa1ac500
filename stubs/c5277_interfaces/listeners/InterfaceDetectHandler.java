// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.listeners;

import c5277_interfaces.interfaces.Interface;

/**
 * Told by the controller when a local interface appears or goes.
 */
public interface InterfaceDetectHandler
{
	/**
	 * Returns the UID of the gateway found on the interface, or null.
	 */
	String found(Interface _iface) throws Exception;

	void lost(Interface _iface) throws Exception;
}

// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

/**
 * Transport of the link to the server.
 */
public enum EProtocolType
{
	TCP,
	UDP
}

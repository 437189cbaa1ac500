// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot.links;

import java.io.IOException;

/**
 * A network endpoint. A configured endpoint opens connections, each a link of its own.
 */
public abstract class NetWLink extends WLink
{
	/**
	 * Opens a new connection to the configured peer.
	 */
	public abstract NetWLink open() throws IOException;

	/**
	 * The peer of a connection as "/ip:port".
	 */
	public abstract String getRemoteAddr();
}

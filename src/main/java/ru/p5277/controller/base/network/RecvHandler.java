package ru.p5277.controller.base.network;

import ru.pp.w5277c.wprot.links.WLink;

/**
 * Handles one message a connector received from the given address; false closes the channel.
 */
public interface RecvHandler
{
	/**
	 * Returning true keeps the channel open for the connector's next message.
	 */
	boolean recv(WLink _wLink, String _addr, Connector _connector) throws Exception;
}

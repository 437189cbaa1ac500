// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot.app;

import ru.pp.w5277c.wprot.wPacket;

/**
 * Handles a request the peer sent; a non-null result is sent back as the reply (its SN set by the
 * handler). _remoteAddr is "/ip:port".
 */
public interface RecvHandler
{
	wPacket recv(WReceiver _receiver, wPacket _packet, String _remoteAddr) throws Exception;
}

// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot.app;

import java.io.IOException;
import java.util.concurrent.Executors;

import ru.pp.w5277c.wprot.interfaces.ICode;
import ru.pp.w5277c.wprot.links.NetWLink;

/**
 * A client that connects on the first communicate() and again after the connection drops (a failed
 * connect throws). Several threads may communicate at once; requests the peer pushes go to the
 * handler on a small pool.
 */
public class WClient extends WReceiver
{
	private final NetWLink endpoint;

	public WClient(NetWLink _endpoint, int _timeout, RecvHandler _handler)
	{
		super(_timeout, _handler, Executors.newCachedThreadPool(daemons()), _endpoint.getLog());
		endpoint = _endpoint;
	}

	@Override
	protected synchronized NetWLink connected() throws IOException
	{
		if(stopped) throw new IOException("client is shut down");
		NetWLink result = link;
		if(null == result)
		{
			result = endpoint.open();
			start(result);
		}
		return result;
	}

	/**
	 * Dictionaries for logging packet codes and body keys by name.
	 */
	public void setDicts(ICode _codes, ICode _keys)
	{
		codes = _codes;
		keys  = _keys;
	}

	public void shutdown()
	{
		stopped = true;
		NetWLink current = link;
		if(null != current) drop(current);
		pool.shutdownNow();
	}
}

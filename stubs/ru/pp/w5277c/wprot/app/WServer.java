// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot.app;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.pp.w5277c.wprot.links.NetWLink;
import ru.pp.w5277c.wprot.links.TCPWLink;

/**
 * Accepts clients on a listening link and serves each connection through a WReceiver of its own,
 * which the handler receives: _receiver.communicate(request) pushes a request to that client. The
 * server itself has no connection to communicate on.
 */
public class WServer extends WReceiver
{
	private final TCPWLink      listener;
	private final Set<NetWLink> clients = ConcurrentHashMap.newKeySet();

	/**
	 * Handlers run on _minThreads to _maxThreads workers (idle ones end after _timeout ms; when all
	 * are busy the connection's reader runs the handler); _timeout is also the wait for the reply
	 * to a pushed request.
	 */
	public WServer(TCPWLink _listener, RecvHandler _handler, int _minThreads, int _maxThreads, int _timeout)
	{
		super(_timeout, _handler, new ThreadPoolExecutor(_minThreads, _maxThreads, _timeout, TimeUnit.MILLISECONDS,
				new SynchronousQueue<>(), daemons(), new ThreadPoolExecutor.CallerRunsPolicy()), _listener.getLog());
		listener = _listener;
		Thread acceptor = new Thread(this::accept, "wprot accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void accept()
	{
		try
		{
			while(true)
			{
				TCPWLink client = listener.accept();
				clients.add(client);
				new WReceiver(timeout, handler, pool, log)
				{
					@Override
					protected void drop(NetWLink _link)
					{
						clients.remove(_link);
						super.drop(_link);
					}
				}.start(client);
			}
		}
		catch(Exception ex)
		{
			if(!stopped && null != log) log.error(ex);
		}
	}

	/**
	 * Closes the listening socket and every client connection.
	 */
	public void shutdown()
	{
		stopped = true;
		try
		{
			listener.close();
		}
		catch(Exception ex)
		{
		}
		for(NetWLink client : clients)
		{
			try
			{
				client.close();
			}
			catch(Exception ex)
			{
			}
		}
		pool.shutdownNow();
	}
}

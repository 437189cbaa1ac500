// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot.app;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.LogHandler;
import ru.pp.w5277c.wprot.interfaces.ICode;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.links.NetWLink;
import ru.pp.w5277c.wprot.wPacket;

/**
 * One end of a connection: a reader thread hands replies to the waiting communicate() calls
 * (matched by SN) and passes the peer's requests to the handler on a pool, writing back a non-null
 * reply. WServer gives its handler one per connection, so communicate() on it pushes a request to
 * that client.
 */
public abstract class WReceiver
{
	protected final int             timeout;
	protected final RecvHandler     handler;
	protected final ExecutorService pool;
	protected final LogHandler      log;
	protected volatile NetWLink     link;
	protected volatile boolean      stopped;
	protected volatile ICode        codes;
	protected volatile ICode        keys;
	private final AtomicLong        seqNum  = new AtomicLong();
	private final Map<Long, CompletableFuture<wPacket>> pending = new ConcurrentHashMap<>();

	WReceiver(int _timeout, RecvHandler _handler, ExecutorService _pool, LogHandler _log)
	{
		timeout = _timeout;
		handler = _handler;
		pool    = _pool;
		log     = _log;
	}

	/**
	 * A fresh sequence number for a request.
	 */
	public long getSeqNum()
	{
		return seqNum.incrementAndGet();
	}

	/**
	 * Sends the request and waits up to the timeout for the reply with the same SN.
	 */
	public wPacket communicate(wPacket _request) throws Exception
	{
		NetWLink current = connected();
		CompletableFuture<wPacket> reply = new CompletableFuture<>();
		pending.put(_request.getSN(), reply);
		try
		{
			send(current, _request);
			wPacket result = reply.get(timeout, TimeUnit.MILLISECONDS);
			trace("< ", result);
			return result;
		}
		finally
		{
			pending.remove(_request.getSN());
		}
	}

	/**
	 * The open connection; WClient overrides this to connect on demand.
	 */
	protected NetWLink connected() throws IOException
	{
		NetWLink result = link;
		if(null == result) throw new IOException("not connected");
		return result;
	}

	void start(NetWLink _link)
	{
		link = _link;
		Thread reader = new Thread(() -> read(_link), "wprot " + _link.getRemoteAddr());
		reader.setDaemon(true);
		reader.start();
	}

	private void read(NetWLink _link)
	{
		try
		{
			while(true)
			{
				wPacket packet = new wPacket(_link);
				if(packet.isRequest())
				{
					trace("< ", packet);
					pool.execute(() -> answer(_link, packet));
				}
				else
				{
					CompletableFuture<wPacket> reply = pending.get(packet.getSN());
					if(null != reply) reply.complete(packet);
				}
			}
		}
		catch(Exception ex)
		{
			if(!stopped && null != log) log.info("connection " + _link.getRemoteAddr() + " closed: " + ex);
		}
		drop(_link);
	}

	private void answer(NetWLink _link, wPacket _request)
	{
		try
		{
			wPacket reply = handler.recv(this, _request, _link.getRemoteAddr());
			if(null != reply) send(_link, reply);
		}
		catch(Exception ex)
		{
			if(null != log) log.error(ex);
		}
	}

	private void send(NetWLink _link, wPacket _packet) throws IOException
	{
		trace("> ", _packet);
		ByteWLink buffer = new ByteWLink(null, null);
		_packet.write(buffer);
		try
		{
			synchronized(_link)
			{
				_link.getOutput().write(buffer.getBytes());
				_link.getOutput().flush();
			}
		}
		catch(IOException ex)
		{
			drop(_link);
			throw ex;
		}
	}

	/**
	 * Closes the connection; if it was the current one, the requests waiting on it fail at once.
	 */
	protected void drop(NetWLink _link)
	{
		boolean current;
		synchronized(this)
		{
			current = (link == _link);
			if(current) link = null;
		}
		try
		{
			_link.close();
		}
		catch(Exception ex)
		{
		}
		if(current)
		{
			for(CompletableFuture<wPacket> reply : pending.values()) reply.completeExceptionally(new IOException("connection lost"));
		}
	}

	private void trace(String _dir, wPacket _packet)
	{
		if(null != log) log.info(_dir + _packet.toString(codes, keys));
	}

	static ThreadFactory daemons()
	{
		return runnable ->
		{
			Thread result = new Thread(runnable, "wprot worker");
			result.setDaemon(true);
			return result;
		};
	}
}

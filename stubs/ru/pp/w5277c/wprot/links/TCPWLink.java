// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot.links;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import ru.pp.w5277c.wprot.LogHandler;

/**
 * TCP in three forms: a client endpoint (host, port; open() connects), a listening endpoint (bound
 * at once; accept() waits for a client) and one connection made by either.
 */
public class TCPWLink extends NetWLink
{
	private String       host;
	private int          port;
	private int          timeout;
	private Socket       socket;
	private ServerSocket server;
	private String       remoteAddr;

	/**
	 * A client endpoint; _timeout is the connect timeout in ms.
	 */
	public TCPWLink(String _host, int _port, int _timeout, LogHandler _log)
	{
		host    = _host;
		port    = _port;
		timeout = _timeout;
		log     = _log;
	}

	/**
	 * A listening endpoint on all interfaces (port 0 picks a free port); _timeout is not used here.
	 */
	public TCPWLink(int _port, int _timeout, LogHandler _log) throws IOException
	{
		log     = _log;
		server  = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(_port));
	}

	private TCPWLink(Socket _socket, LogHandler _log) throws IOException
	{
		socket = _socket;
		log    = _log;
		remoteAddr = "/" + socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
		socket.setTcpNoDelay(true);
		in  = new BufferedInputStream(socket.getInputStream());
		out = new BufferedOutputStream(socket.getOutputStream());
	}

	@Override
	public NetWLink open() throws IOException
	{
		Socket result = new Socket();
		try
		{
			result.connect(new InetSocketAddress(host, port), timeout);
			return new TCPWLink(result, log);
		}
		catch(IOException ex)
		{
			result.close();
			throw ex;
		}
	}

	/**
	 * Waits for the next client of a listening endpoint.
	 */
	public TCPWLink accept() throws IOException
	{
		return new TCPWLink(server.accept(), log);
	}

	/**
	 * The bound port of a listening endpoint.
	 */
	public int getLocalPort()
	{
		return server.getLocalPort();
	}

	@Override
	public String getRemoteAddr()
	{
		return remoteAddr;
	}

	@Override
	public void close() throws IOException
	{
		if(null != socket) socket.close();
		if(null != server) server.close();
	}
}

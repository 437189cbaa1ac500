// Stand-in bridge service library (TCP_BRIDGE): relays the cloud's bridge links to local TCP ports.
// It is no vendor's library.
package standin.service;

import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.BridgeServiceInstance;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A link is named by its master id "session,port" (hex): up connects to that port on the host of
 * the IP_ADDR param (loopback by default), send writes to it and down closes it. What the port
 * sends goes to ServiceHandler.event as packets with seqNum "session,port,sn" (hex); its closing,
 * unless by down, as a packet without data.
 */
public class StandinBridgeService extends StandinService implements BridgeServiceInstance
{
	private static final int TIMEOUT = 3000;

	private final Map<String, Socket> links = new ConcurrentHashMap<>();

	public StandinBridgeService(LogHandler _log, long _timeDelta)
	{
		super(_log, _timeDelta);
	}

	@Override
	public EProcResult up(String _masterId) throws Exception
	{
		if(links.containsKey(_masterId))
			return EProcResult.OK;
		String host = params.getOrDefault(EParamType.IP_ADDR.getId(), "127.0.0.1");
		Socket socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(host, Integer.parseInt(_masterId.split(",")[1], 16)), TIMEOUT);
		}
		catch(Exception ex)
		{
			log.log(ELogType.WRN, toString(), _masterId + ": " + ex);
			socket.close();
			return EProcResult.BAD_CONNECTION;
		}
		links.put(_masterId, socket);
		Thread thread = new Thread(() -> relay(_masterId, socket), toString() + " " + _masterId);
		thread.setDaemon(true);
		thread.start();
		return EProcResult.OK;
	}

	@Override
	public EProcResult down(String _masterId) throws Exception
	{
		Socket socket = links.remove(_masterId);
		if(null == socket)
			return EProcResult.SENSELESS;
		socket.close();
		return EProcResult.OK;
	}

	@Override
	public EProcResult send(String _masterId, byte[] _data) throws Exception
	{
		Socket socket = links.get(_masterId);
		if(null == socket)
			return EProcResult.REJECTED;
		if(null == _data)
			return EProcResult.INVALID_DATA;
		socket.getOutputStream().write(_data);
		socket.getOutputStream().flush();
		return EProcResult.OK;
	}

	@Override
	public void disable()
	{
		for(String masterId : links.keySet())
		{
			try
			{
				down(masterId);
			}
			catch(Exception ex)
			{
				log.log(ELogType.WRN, toString(), ex);
			}
		}
	}

	/**
	 * Passes what the port sends to the handler until the link ends.
	 */
	private void relay(String _masterId, Socket _socket)
	{
		long sn = 0;
		try
		{
			InputStream in = _socket.getInputStream();
			byte[] buf = new byte[4096];
			for(int len; 0 < (len = in.read(buf));)
				handler.event(this, packet(_masterId, sn++, Arrays.copyOf(buf, len)));
		}
		catch(Exception ex)
		{
		}
		if(links.remove(_masterId, _socket))
		{
			try
			{
				_socket.close();
			}
			catch(Exception ex)
			{
			}
			handler.event(this, packet(_masterId, sn, null));
		}
	}

	private static Packet packet(String _masterId, long _sn, byte[] _data)
	{
		Packet result = new Packet(_data);
		result.setSeqNum(_masterId + "," + Long.toHexString(_sn));
		return result;
	}
}

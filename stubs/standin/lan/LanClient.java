// Plain stand-in for the users' phone app, a LAN client of the controller: it sends one request to
// the controller's LAN port over TCP or UDP and prints the reply.
package standin.lan;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.json.JSONObject;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import standin.WJson;

/**
 * Usage: LanClient &lt;tcp|udp&gt; &lt;host&gt; &lt;port&gt; &lt;CODE_NAME&gt; ['&lt;json body&gt;'].
 * Body keys are wDict names; a "KEY" field is sent as HASH, the SHA-256 of the key's UTF-8 bytes
 * (as the controller's Config makes it). Prints the reply's code name and body as JSON names.
 */
public final class LanClient
{
	private static final int TIMEOUT = 5000;

	private LanClient()
	{
	}

	public static void main(String[] _args) throws Exception
	{
		if(_args.length < 4)
		{
			System.err.println("usage: LanClient <tcp|udp> <host> <port> <CODE_NAME> ['<json body>']");
			System.exit(2);
		}
		wPacket reply = send(_args[0], _args[1], Integer.parseInt(_args[2]), EProtocolCode.valueOf(_args[3]), 4 < _args.length ? _args[4] : "{}");
		if(null == reply)
		{
			System.out.println("no reply");
			System.exit(1);
		}
		System.out.println(EProtocolCode.fromID(reply.getCode()) + " " + reply.getBody().toJSON(wDict.ACTION));
	}

	/**
	 * Sends one request and returns the reply, or null when none came within the timeout.
	 */
	public static wPacket send(String _proto, String _host, int _port, EProtocolCode _code, String _json) throws Exception
	{
		JSONObject json = new JSONObject(_json);
		Object key = json.remove(wDict.KEY.name());
		wObject body = WJson.toWObject(null, json);
		if(null != key)
		{
			body.add(new wBytes(wDict.HASH, WJson.hash(key.toString())));
		}
		wPacket request = new wPacket(2, System.nanoTime() & 0xFFFF, _code, body);
		try
		{
			return "udp".equals(_proto) ? sendUdp(request, _host, _port) : sendTcp(request, _host, _port);
		}
		catch(SocketTimeoutException ex)
		{
			return null;
		}
	}

	private static wPacket sendTcp(wPacket _request, String _host, int _port) throws Exception
	{
		try(Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(_host, _port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			IOSWLink link = new IOSWLink(socket.getInputStream(), socket.getOutputStream());
			_request.write(link);
			return new wPacket(link);
		}
	}

	private static wPacket sendUdp(wPacket _request, String _host, int _port) throws Exception
	{
		try(DatagramSocket socket = new DatagramSocket())
		{
			socket.setBroadcast(true);
			socket.setSoTimeout(TIMEOUT);
			ByteWLink out = new ByteWLink(null, null);
			_request.write(out);
			byte[] data = out.getBytes();
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(_host), _port));
			DatagramPacket reply = new DatagramPacket(new byte[65536], 65536);
			socket.receive(reply);
			return new wPacket(new ByteWLink(Arrays.copyOf(reply.getData(), reply.getLength()), null));
		}
	}
}

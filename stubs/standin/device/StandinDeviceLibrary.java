// Stand-in device library: the driver of the stand-in device (StandinDevice), loaded by the
// controller's Loader like a vendor's device library. It is no vendor's driver.
package standin.device;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.DeviceHandler;
import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceEvInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Talks to the stand-in device over the interface the controller gives it (one request line, one
 * reply line, see StandinDevice). Channel c reports its state as CNTR_PORT (Boolean) and its value
 * as LEVEL (Integer) under the keys c << 24 | measure id. Events come over a TCP connection of its
 * own to the interface's address that sent WATCH; a lost one is reported as BAD_CONNECTION. Over a
 * SERVER_BRIDGE interface a poll sends GET up as an order (IN_ORDER) and the cloud's "EV ..." reply
 * comes back through event().
 */
public class StandinDeviceLibrary implements DeviceEvInstance
{
	private static final String VERSION = "1.0";
	private static final long TIMEOUT = 3000L;
	/** Configuration records of the device: names and value patterns by id - 1; id 3 is read-only. */
	private static final String[][] RECORDS = {{"name", "\\S+"}, {"toggle period, s", "\\d+"}, {"channels", "\\d+"}};

	private final LogHandler log;
	private Interface iface = null;
	/** Open connect calls: the poll and an order may share the instance at once. */
	private int links = 0;
	private String uid = null;
	private DeviceHandler handler = null;
	private volatile Socket watchSocket = null;
	private volatile boolean enabled = true;

	/**
	 * The Loader's constructor; nothing here depends on the server's clock, so the time delta is unused.
	 */
	public StandinDeviceLibrary(LogHandler _log, long _timeDelta)
	{
		log = _log;
	}

	@Override
	public EProcResult init(Instance _parent, Interface _iface, HashMap<Integer, String> _params)
	{
		iface = _iface;
		uid = null == _params ? null : _params.get(EParamType.UID.getId());
		return null == iface ? EProcResult.FAULT : EProcResult.OK;
	}

	/**
	 * Opens the interface (once for nested calls) and checks that the device answers.
	 */
	@Override
	public synchronized EProcResult connect(HashMap<Integer, String> _params)
	{
		if (0 == links)
		{
			EProcResult epr = iface.connect(null);
			if (EProcResult.OK != epr && EProcResult.SENSELESS != epr)
				return epr;
			if (EInterfaceType.SERVER_BRIDGE != iface.getType() && !"OK".equals(request("PING")))
			{
				iface.disconnect();
				return EProcResult.BAD_CONNECTION;
			}
		}
		links++;
		return EProcResult.OK;
	}

	@Override
	public synchronized EProcResult disconnect()
	{
		if (0 < links && 0 == --links)
			iface.disconnect();
		return EProcResult.OK;
	}

	/**
	 * Called after every poll; the instance stays usable, so there is nothing to do.
	 */
	@Override
	public void disable()
	{
	}

	@Override
	public void shutdown()
	{
		enabled = false;
		close(watchSocket);
		if (null != iface)
			iface.disconnect();
	}

	@Override
	public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events)
	{
		if (EInterfaceType.SERVER_BRIDGE == iface.getType())
			return iface.communicate(new Packet("GET\n".getBytes(StandardCharsets.US_ASCII)), 512, TIMEOUT, false).getResult();
		return parseState(request("GET"), "OK ", _measures);
	}

	@Override
	public EProcResult event(Packet _packet, HashMap<Integer, Object> _measures)
	{
		if (EProcResult.OK != _packet.getResult())
			return _packet.getResult();
		return parseState(new String(_packet.getData(), StandardCharsets.US_ASCII), "EV ", _measures);
	}

	/**
	 * SET_VALUE takes the value as a big-endian signed integer of 1 to 4 bytes. CANCEL leaves
	 * nothing to do on the device; other types (SET_TIMER, SET_MODE ...) are left to the controller.
	 */
	@Override
	public EProcResult exec(ECommandType _command, int _channelNum, byte[] _param)
	{
		String line;
		switch (_command)
		{
			case TURN_ON:
				line = "ON " + _channelNum;
				break;
			case TURN_OFF:
				line = "OFF " + _channelNum;
				break;
			case SWITCH:
				line = "SWITCH " + _channelNum;
				break;
			case SET_VALUE:
				if (null == _param || 0 == _param.length || 4 < _param.length)
					return EProcResult.INVALID_DATA;
				line = "SET " + _channelNum + " " + new BigInteger(_param).intValue();
				break;
			case CANCEL:
				return EProcResult.SENSELESS;
			default:
				return EProcResult.UNSUPPORTED;
		}
		return result(request(line));
	}

	@Override
	public EProcResult info(DeviceInfo _info, boolean _UIdAddressing)
	{
		String reply = request("INFO");
		if (null == reply || !reply.startsWith("OK"))
			return result(reply);
		HashMap<String, String> kv = pairs(reply);
		uid = kv.get("uid");
		_info.setUId(uid);
		_info.setFwVersion(kv.get("fw"));
		_info.setPCBVersion(kv.get("pcb"));
		_info.setLibVersion(VERSION);
		_info.setUptime(Long.valueOf(kv.get("uptime")));
		return EProcResult.OK;
	}

	/**
	 * Reads the records asked for, or all of them when none is asked for.
	 */
	@Override
	public EProcResult getConfiguration(HashMap<Integer, ConfigurationRecord> _crs, boolean _UIdAddressing, ELang _lang)
	{
		return readConfiguration(_crs, _crs.isEmpty());
	}

	/**
	 * Lists every record the device has, with its current value.
	 */
	@Override
	public EProcResult discovery(HashMap<Integer, ConfigurationRecord> _crs, boolean _UIdAddressing, ELang _lang)
	{
		return readConfiguration(_crs, true);
	}

	@Override
	public EProcResult setConfiguration(HashMap<Integer, ConfigurationRecord> _crs, boolean _UIdAddressing, ELang _lang)
	{
		StringBuilder line = new StringBuilder("CONF");
		for (ConfigurationRecord cr : _crs.values())
			if (!cr.isReadonly() && null != cr.getValue())
				line.append(' ').append(cr.getId()).append('=').append(cr.getValue());
		return 4 == line.length() ? EProcResult.SENSELESS : result(request(line.toString()));
	}

	@Override
	public EProcResult restart(boolean _UIdAddressing)
	{
		return result(request("RESTART"));
	}

	@Override
	public EProcResult reset(boolean _UIdAddressing)
	{
		return result(request("RESET"));
	}

	@Override
	public EProcResult fullReset(boolean _UIdAddressing)
	{
		return result(request("FULLRESET"));
	}

	/**
	 * Checks the image against its CRC-32 (4 bytes, big-endian; INVALID_DATA when it differs), sends
	 * it to the device in 256-byte parts ("FW offset base64") and then FWEND, which installs it.
	 */
	@Override
	public EProcResult fwUpdate(byte[] _fw, byte[] _crc, ProgressHandler _ph)
	{
		CRC32 crc = new CRC32();
		crc.update(_fw);
		if (!Arrays.equals(_crc, ByteBuffer.allocate(4).putInt((int) crc.getValue()).array()))
			return EProcResult.INVALID_DATA;
		EProcResult epr = connect(null);
		if (EProcResult.OK != epr)
			return epr;
		for (int offset = 0; EProcResult.OK == epr && offset < _fw.length; offset += 256)
		{
			epr = result(request("FW " + offset + " " + Base64.getEncoder().encodeToString(Arrays.copyOfRange(_fw, offset, Math.min(_fw.length, offset + 256)))));
			_ph.update(null, 100 * Math.min(_fw.length, offset + 256) / _fw.length);
		}
		epr = EProcResult.OK == epr ? result(request("FWEND")) : epr;
		disconnect();
		return epr;
	}

	@Override
	public void updateTimeDelta(long _timeDelta)
	{
	}

	@Override
	public String getUId()
	{
		return uid;
	}

	@Override
	public Interface getIface()
	{
		return iface;
	}

	/**
	 * Subscribes to the device's events when the interface has an address and a port (TCP_IP,
	 * UDP_IP): the first subscription is made here, so no change after init is missed.
	 */
	@Override
	public synchronized void receiverInit(DeviceHandler _handler)
	{
		HashMap<Integer, String> params = null == iface ? null : iface.getParams();
		String addr = null == params ? null : params.get(EParamType.IP_ADDR.getId());
		String port = null == params ? null : params.get(EParamType.NET_PORT.getId());
		if (null == handler && null != addr && null != port)
		{
			handler = _handler;
			int portNum = Integer.parseInt(port);
			Socket first = subscribe(addr, portNum);
			Thread th = new Thread(() -> watch(first, addr, portNum), "StandinDevice watcher " + addr + ":" + port);
			th.setDaemon(true);
			th.start();
		}
	}

	/**
	 * A connection to the device that sent WATCH and got its reply, or null when the device is away.
	 */
	private Socket subscribe(String _addr, int _port)
	{
		Socket socket = new Socket();
		watchSocket = socket;
		try
		{
			socket.connect(new InetSocketAddress(_addr, _port), (int) TIMEOUT);
			socket.getOutputStream().write("WATCH\n".getBytes(StandardCharsets.US_ASCII));
			InputStream in = socket.getInputStream();
			// The reply is read byte by byte, so nothing after it is taken from the stream.
			for (int b = in.read(); '\n' != b; b = in.read())
				if (0 > b)
					throw new IOException("closed");
			return socket;
		}
		catch (Exception ex)
		{
			close(socket);
			return null;
		}
	}

	/**
	 * Hands each event line of the subscription to the handler; a lost subscription is reported
	 * once and renewed every 2 s while the device is away.
	 */
	private void watch(Socket _socket, String _addr, int _port)
	{
		for (Socket socket = _socket; enabled; socket = subscribe(_addr, _port))
		{
			if (null != socket)
			{
				try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)))
				{
					for (String line = in.readLine(); enabled && null != line; line = in.readLine())
						if (line.startsWith("EV "))
							handler.event(this, new Packet(line.getBytes(StandardCharsets.US_ASCII)));
				}
				catch (Exception ex)
				{
				}
				close(socket);
				if (enabled)
				{
					log.log(ELogType.WRN, toString(), "event link lost");
					handler.event(this, new Packet(EProcResult.BAD_CONNECTION));
				}
			}
			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException ex)
			{
				return;
			}
		}
	}

	/**
	 * Sends one request line and returns the reply line, or null when the device did not answer.
	 */
	private synchronized String request(String _line)
	{
		Packet resp = iface.communicate(new Packet((_line + "\n").getBytes(StandardCharsets.US_ASCII)), 512, TIMEOUT, false);
		StringBuilder reply = new StringBuilder();
		// A TCP read may end inside the line; then the rest is read without sending.
		for (int i = 0; i < 16 && null != resp && (EProcResult.OK == resp.getResult() || EProcResult.PARTIAL == resp.getResult()) && 0 < resp.getLength(); i++)
		{
			reply.append(new String(resp.getData(), StandardCharsets.US_ASCII));
			int end = reply.indexOf("\n");
			if (0 <= end)
				return reply.substring(0, end).trim();
			resp = iface.communicate(null, 512, TIMEOUT, false);
		}
		log.log(ELogType.WRN, toString(), _line + ": no answer");
		return null;
	}

	/**
	 * Puts "s,v" of each channel after the prefix into the measures.
	 */
	private static EProcResult parseState(String _line, String _prefix, HashMap<Integer, Object> _measures)
	{
		if (null == _line)
			return EProcResult.BAD_CONNECTION;
		if (!_line.startsWith(_prefix))
			return EProcResult.INVALID_DATA;
		try
		{
			String[] channels = _line.substring(_prefix.length()).trim().split(" ");
			for (int c = 0; c < channels.length; c++)
			{
				String[] sv = channels[c].split(",");
				_measures.put(c << 24 | EMeasureType.CNTR_PORT.getId(), "1".equals(sv[0]));
				_measures.put(c << 24 | EMeasureType.LEVEL.getId(), Integer.valueOf(sv[1]));
			}
		}
		catch (Exception ex)
		{
			return EProcResult.INVALID_DATA;
		}
		return EProcResult.OK;
	}

	private EProcResult readConfiguration(HashMap<Integer, ConfigurationRecord> _crs, boolean _all)
	{
		String reply = request("CONF");
		if (null == reply || !reply.startsWith("OK"))
			return result(reply);
		for (Map.Entry<String, String> e : pairs(reply).entrySet())
		{
			int id = Integer.parseInt(e.getKey());
			if ((_all || _crs.containsKey(id)) && 0 < id && id <= RECORDS.length)
				_crs.put(id, new Record(id, e.getValue()));
		}
		return EProcResult.OK;
	}

	/**
	 * The "key=value" words of a reply (INFO, CONF); also read by the scan service.
	 */
	public static HashMap<String, String> pairs(String _reply)
	{
		HashMap<String, String> result = new HashMap<>();
		for (String word : _reply.split(" "))
		{
			String[] kv = word.split("=", 2);
			if (2 == kv.length)
				result.put(kv[0], kv[1]);
		}
		return result;
	}

	/**
	 * OK for "OK", REJECTED for an "ERR ..." reply, BAD_CONNECTION for none.
	 */
	private static EProcResult result(String _reply)
	{
		return null == _reply ? EProcResult.BAD_CONNECTION : "OK".equals(_reply) ? EProcResult.OK : EProcResult.REJECTED;
	}

	private static void close(Socket _socket)
	{
		try
		{
			if (null != _socket)
				_socket.close();
		}
		catch (Exception ex)
		{
		}
	}

	@Override
	public String toString()
	{
		return "StandinDeviceLibrary " + iface;
	}

	/**
	 * A configuration record read from the device.
	 */
	private static class Record extends ConfigurationRecord
	{
		Record(int _id, String _value)
		{
			id = _id;
			name = RECORDS[_id - 1][0];
			regex = RECORDS[_id - 1][1];
			value = _value;
			readOnly = 3 == _id;
		}
	}
}

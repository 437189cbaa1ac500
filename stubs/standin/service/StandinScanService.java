// Stand-in service exec library: scans loopback TCP ports for stand-in devices (StandinDevice) and
// attaches those it finds as plug-and-play devices. It is no vendor's library.
package standin.service;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.LogHandler;
import c5277_interfaces.PnPInfo;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.instances.ServiceExecInstance;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import standin.device.StandinDeviceLibrary;

/**
 * Action "SCAN host:ports" (ports: numbers and ranges, e.g. 15300,15310-15320) asks each TCP port
 * for INFO, reports the share of ports done as progress, and attaches every stand-in device that
 * answers (vendor 0x0100, device 1, on TCP_IP at host:port, UID from its INFO) through
 * ServiceHandler.attach. The result is OK, INVALID_DATA for malformed ports, UNSUPPORTED for
 * another action.
 */
public class StandinScanService extends StandinService implements ServiceExecInstance
{
	private static final int TIMEOUT = 500;

	public StandinScanService(LogHandler _log, long _timeDelta)
	{
		super(_log, _timeDelta);
	}

	@Override
	public EProcResult exec(String _action, HashMap<Integer, ConfigurationRecord> _crs, Integer _sn, ELang _lang, Instance.ProgressHandler _ph)
	{
		String[] parts = _action.trim().split("[\\s:]+");
		if(!"SCAN".equalsIgnoreCase(parts[0]))
			return EProcResult.UNSUPPORTED;
		ArrayList<Integer> ports = new ArrayList<>();
		try
		{
			for(String item : parts[2].split(","))
			{
				String[] range = item.split("-");
				for(int port = Integer.parseInt(range[0]); port <= Integer.parseInt(range[range.length - 1]); port++)
					ports.add(port);
			}
		}
		catch(Exception ex)
		{
			return EProcResult.INVALID_DATA;
		}
		LinkedList<PnPInfo> found = new LinkedList<>();
		for(int i = 0; i < ports.size(); i++)
		{
			PnPInfo info = probe(parts[1], ports.get(i));
			if(null != info)
				found.add(info);
			_ph.update(null, (i + 1) * 100 / ports.size());
		}
		log.log(ELogType.INF, toString(), "found " + found.size() + " device(s) on " + parts[1] + ":" + parts[2]);
		if(!found.isEmpty())
			handler.attach(found);
		_ph.update(EProcResult.OK, 100);
		return EProcResult.OK;
	}

	/**
	 * The device answering INFO on the port ("OK uid=... fw=... pcb=..."), or null.
	 */
	private PnPInfo probe(String _host, int _port)
	{
		try(Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(_host, _port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			new PrintWriter(socket.getOutputStream(), true).println("INFO");
			String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			if(null == reply || !reply.startsWith("OK "))
				return null;
			HashMap<String, String> kv = StandinDeviceLibrary.pairs(reply);
			HashMap<Integer, String> params = new HashMap<>();
			params.put(EParamType.UID.getId(), kv.get("uid"));
			HashMap<Integer, String> ifaceParams = new HashMap<>();
			ifaceParams.put(EParamType.IP_ADDR.getId(), _host);
			ifaceParams.put(EParamType.NET_PORT.getId(), Integer.toString(_port));
			return new PnPInfo("", kv.get("uid"), false, 0x0100, 1, EInterfaceType.TCP_IP.getId(), "Stand-in device", kv.get("pcb"), kv.get("fw"), params, ifaceParams);
		}
		catch(Exception ex)
		{
			return null;
		}
	}
}

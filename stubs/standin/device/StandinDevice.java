// Stand-in device: a small program that plays a smart-home device with a few channels on loopback,
// so that the controller can poll and command something through the stand-in device library
// (StandinDeviceLibrary). It is not real hardware and follows no vendor's protocol.
package standin.device;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the on/off state and an integer value of each channel, a few configuration records and a
 * firmware version, and answers one text line per request line, on TCP and on UDP at the same
 * loopback port. Requests: PING, GET, ON c, OFF c, SWITCH c, SET c v, INFO, CONF [id=value ...],
 * RESTART, RESET, FULLRESET, WATCH, FW offset base64 (a part of a firmware image), FWEND (installs
 * the image, whose first word is the new version). State replies and events read "OK|EV s,v s,v ..."
 * (channel 0 first). A TCP connection that sent WATCH gets an "EV ..." line on every change; lines
 * typed on stdin run as requests, and configuration record 2 makes channel 0 toggle every so many
 * seconds.
 * <p>Usage: java standin.device.StandinDevice [port=15300] [channels=4]
 */
public class StandinDevice
{
	private final boolean[] states;
	private final int[] values;
	private final Map<Integer, String> conf = new TreeMap<>();
	private String fwVersion = "1.0";
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();
	private long startTime = System.currentTimeMillis();
	private long lastToggle = System.currentTimeMillis();
	private final LinkedHashSet<PrintWriter> tcpWatchers = new LinkedHashSet<>();
	private final ServerSocket tcp;
	private final DatagramSocket udp;
	private volatile boolean running = true;
	/** Prints every network request and its reply (set by main). */
	private boolean verbose = false;

	/**
	 * Binds TCP and UDP on 127.0.0.1 (port 0 picks a free port, used for both) and starts serving.
	 */
	public StandinDevice(int _port, int _channels) throws Exception
	{
		states = new boolean[_channels];
		values = new int[_channels];
		resetConf();
		tcp = new ServerSocket();
		tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), _port));
		udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcp.getLocalPort()));
		daemon(this::acceptLoop);
		daemon(this::udpLoop);
		daemon(this::toggleLoop);
	}

	public static void main(String[] _args) throws Exception
	{
		StandinDevice device = new StandinDevice(0 < _args.length ? Integer.parseInt(_args[0]) : 15300, 1 < _args.length ? Integer.parseInt(_args[1]) : 4);
		device.verbose = true;
		System.out.println("stand-in device on 127.0.0.1:" + device.getPort() + " (TCP, UDP), " + device.states.length + " channels");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; null != (line = in.readLine()); )
			if (!line.isBlank())
				System.out.println(device.handle(line, null));
		// Without a stdin (started in the background) the device serves until it is killed.
		Thread.currentThread().join();
	}

	public int getPort()
	{
		return tcp.getLocalPort();
	}

	/**
	 * Stops serving: closes the sockets and the watcher connections, as a device switched off.
	 */
	public void stop()
	{
		running = false;
		try
		{
			tcp.close();
		}
		catch (Exception ex)
		{
		}
		udp.close();
		synchronized (this)
		{
			for (PrintWriter pw : tcpWatchers)
				pw.close();
			tcpWatchers.clear();
		}
	}

	public synchronized boolean getState(int _channel)
	{
		return states[_channel];
	}

	/**
	 * Runs one request and returns its reply line; _watcher, when set, is where a WATCH request
	 * subscribes.
	 */
	public synchronized String handle(String _line, PrintWriter _watcher)
	{
		String[] p = _line.trim().split("\\s+");
		try
		{
			switch (p[0].toUpperCase())
			{
				case "PING":
					return "OK";
				case "GET":
					return "OK " + stateLine();
				case "ON":
				case "OFF":
				case "SWITCH":
					int ch = Integer.parseInt(p[1]);
					states[ch] = "ON".equalsIgnoreCase(p[0]) || ("SWITCH".equalsIgnoreCase(p[0]) && !states[ch]);
					break;
				case "SET":
					values[Integer.parseInt(p[1])] = Integer.parseInt(p[2]);
					break;
				case "INFO":
					return "OK uid=SD" + getPort() + " fw=" + fwVersion + " pcb=1.0 uptime=" + (System.currentTimeMillis() - startTime) / 1000;
				case "CONF":
					if (1 == p.length)
						return "OK " + confLine();
					for (int i = 1; i < p.length; i++)
					{
						String[] kv = p[i].split("=", 2);
						int id = Integer.parseInt(kv[0]);
						if (!conf.containsKey(id) || 3 == id)
							return "ERR read-only or unknown record " + id;
						conf.put(id, kv[1]);
					}
					return "OK";
				case "RESET":
					resetConf();
					return "OK";
				case "FULLRESET":
					// RESET, then RESTART.
					resetConf();
				case "RESTART":
					// A power cycle: outputs drop to off, values to 0, the configuration stays.
					startTime = System.currentTimeMillis();
					Arrays.fill(states, false);
					Arrays.fill(values, 0);
					break;
				case "FW":
					int offset = Integer.parseInt(p[1]);
					if (0 == offset)
						image.reset();
					if (offset != image.size())
						return "ERR bad offset";
					image.writeBytes(Base64.getDecoder().decode(p[2]));
					return "OK";
				case "FWEND":
					fwVersion = image.toString(StandardCharsets.US_ASCII).trim().split("\\s+")[0];
					startTime = System.currentTimeMillis();
					return "OK";
				case "WATCH":
					if (null == _watcher)
						return "ERR watch needs a TCP connection";
					tcpWatchers.add(_watcher);
					return "OK";
				default:
					return "ERR unknown request";
			}
		}
		catch (Exception ex)
		{
			return "ERR " + ex;
		}
		// Every change is pushed to the watchers.
		String event = "EV " + stateLine();
		for (PrintWriter pw : tcpWatchers)
			pw.println(event);
		return "OK";
	}

	private String log(String _line, String _reply)
	{
		if (verbose)
			System.out.println(_line.trim() + " -> " + _reply);
		return _reply;
	}

	private String stateLine()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < states.length; i++)
			sb.append(0 == i ? "" : " ").append(states[i] ? 1 : 0).append(',').append(values[i]);
		return sb.toString();
	}

	private String confLine()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, String> e : conf.entrySet())
			sb.append(sb.length() == 0 ? "" : " ").append(e.getKey()).append('=').append(e.getValue());
		return sb.toString();
	}

	/**
	 * Configuration records to their defaults: 1 name, 2 toggle period in s (0: none), 3 the channel
	 * count (read-only).
	 */
	private void resetConf()
	{
		conf.put(1, "standin");
		conf.put(2, "0");
		conf.put(3, Integer.toString(states.length));
	}

	private void acceptLoop()
	{
		while (running)
		{
			try
			{
				Socket socket = tcp.accept();
				daemon(() -> serve(socket));
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Serves one TCP connection line by line until the peer closes it.
	 */
	private void serve(Socket _socket)
	{
		PrintWriter out = null;
		try (Socket socket = _socket)
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.US_ASCII);
			for (String line; running && null != (line = in.readLine()); )
				out.println(log(line, handle(line, out)));
		}
		catch (Exception ex)
		{
		}
		synchronized (this)
		{
			tcpWatchers.remove(out);
		}
	}

	private void udpLoop()
	{
		byte[] buf = new byte[512];
		while (running)
		{
			try
			{
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				udp.receive(dp);
				String line = new String(dp.getData(), 0, dp.getLength(), StandardCharsets.US_ASCII);
				byte[] data = (log(line, handle(line, null)) + "\n").getBytes(StandardCharsets.US_ASCII);
				udp.send(new DatagramPacket(data, data.length, dp.getSocketAddress()));
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Toggles channel 0 every "toggle_period_s" seconds (0 = never): the device's own change.
	 */
	private void toggleLoop()
	{
		while (running)
		{
			try
			{
				Thread.sleep(200);
				long period;
				synchronized (this)
				{
					period = Long.parseLong(conf.get(2)) * 1000;
				}
				if (0 < period && System.currentTimeMillis() - lastToggle >= period)
				{
					lastToggle = System.currentTimeMillis();
					handle("SWITCH 0", null);
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	private static void daemon(Runnable _r)
	{
		Thread th = new Thread(_r);
		th.setDaemon(true);
		th.start();
	}
}

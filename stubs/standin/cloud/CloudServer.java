// Plain stand-in for the controller's cloud server, which commands other machines and is not
// rebuilt here: it registers and logs in controllers, takes their echoes, serves downloads made from
// JSON files and pushes informs. It never sends a licence: an inform body that carries LICENSE is
// refused, not pushed.
package standin.cloud;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import org.json.JSONObject;

import c5277_interfaces.Utils;
import ru.p5277.common.EContentType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.app.WReceiver;
import ru.pp.w5277c.wprot.app.WServer;
import ru.pp.w5277c.wprot.links.TCPWLink;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;
import standin.WJson;

/**
 * Serves the controllers' requests on a port. The content of type T is the file t.json in the
 * folder (project.json, scenarios.json), sent with its modification time as TIMESTAMP; a change
 * of a file is pushed to the logged-in controllers as CNTR_INFORM. Extra content (firmware,
 * libraries) is offered by id for orders that download it. Each stdin line of main() is a JSON
 * inform body pushed to the logged-in controllers; "offer FILE" offers a file, "delete" marks
 * the logged-in controllers deleted.
 */
public class CloudServer
{
	private static final int CHUNK = 0x800;
	/** The contents served from the folder's JSON files (watched for changes), with the inform key of their time. */
	private static final Map<EContentType, wDict> TIMESTAMP_KEYS = Map.of(EContentType.PROJECT, wDict.PROJECT_TIMESTAMP, EContentType.SCENARIOS, wDict.SCENARIOS_TIMESTAMP);
	private static final SecureRandom random = new SecureRandom();

	private final int port;
	private final File folder;
	private File registry = null;
	private final Map<Long, String> keys = new ConcurrentHashMap<>();
	private final Set<Long> deleted = ConcurrentHashMap.newKeySet();
	private final Map<Long, Long> sessions = new ConcurrentHashMap<>();
	private final Map<Long, WReceiver> links = new ConcurrentHashMap<>();
	private final Map<Long, byte[]> contents = new ConcurrentHashMap<>();
	private final Set<Long> oneShot = ConcurrentHashMap.newKeySet();
	private final AtomicLong contentIds = new AtomicLong();
	private final Map<EContentType, Long> served = new ConcurrentHashMap<>();
	private TCPWLink listener;
	private WServer server;
	private ExecutorService pusher;
	private volatile boolean running = false;
	private volatile Consumer<wObject> echoHandler = null;

	public CloudServer(int _port, File _folder)
	{
		port = _port;
		folder = _folder;
	}

	/**
	 * Keeps the registered controllers (serial and key) in this JSON file across restarts.
	 */
	public void setRegistry(File _registry) throws Exception
	{
		registry = _registry;
		if(registry.exists())
		{
			JSONObject json = new JSONObject(Files.readString(registry.toPath()));
			for(String serial : json.keySet())
				keys.put(Long.parseLong(serial, 16), json.getString(serial));
		}
	}

	public synchronized void start() throws Exception
	{
		listener = new TCPWLink(port, 3000, null);
		server = new WServer(listener, (_receiver, _packet, _addr) -> answer(_receiver, _packet), 2, 8, 15000);
		pusher = Executors.newSingleThreadExecutor();
		running = true;
		for(EContentType type : TIMESTAMP_KEYS.keySet())
			served.put(type, timestamp(type));
		Thread watcher = new Thread(this::watch, "cloud watcher");
		watcher.setDaemon(true);
		watcher.start();
		log("listening on " + getPort() + ", serving " + folder);
	}

	/**
	 * Closes the port and the connections; registrations and sessions are kept.
	 */
	public synchronized void stop()
	{
		running = false;
		server.shutdown();
		pusher.shutdownNow();
		links.clear();
	}

	/**
	 * The bound port (useful when started on port 0).
	 */
	public int getPort()
	{
		return listener.getLocalPort();
	}

	/**
	 * The serial of a live session, else null.
	 */
	public Long getSerial(long _sessionId)
	{
		return sessions.get(_sessionId);
	}

	/**
	 * Forgets every session, so the controllers' next requests get INVALID_SESSION.
	 */
	public void closeSessions()
	{
		sessions.clear();
		links.clear();
	}

	/**
	 * Answers DELETED to this controller from now on.
	 */
	public void delete(long _serial)
	{
		deleted.add(_serial);
	}

	/**
	 * Also hands each echo body to this handler (what the controllers send up).
	 */
	public void onEcho(Consumer<wObject> _handler)
	{
		echoHandler = _handler;
	}

	/**
	 * Offers content for download by the returned id (DOWNLOAD with ID and OFFSET).
	 */
	public long offer(byte[] _data)
	{
		long id = contentIds.incrementAndGet();
		contents.put(id, _data);
		return id;
	}

	/**
	 * Pushes CNTR_INFORM with this body to every logged-in controller and returns their replies.
	 */
	public List<wPacket> inform(wObject _body)
	{
		List<wPacket> result = new ArrayList<>();
		if(refused(_body)) return result;
		for(long session : links.keySet())
		{
			wPacket reply = inform(session, _body);
			if(null != reply) result.add(reply);
		}
		return result;
	}

	/**
	 * Pushes CNTR_INFORM to the controller of a session; null if it cannot be reached.
	 */
	public wPacket inform(long _session, wObject _body)
	{
		if(refused(_body)) return null;
		WReceiver receiver = links.get(_session);
		try
		{
			wPacket reply = receiver.communicate(new wPacket(2, receiver.getSeqNum(), EProtocolCode.CNTR_INFORM, _body));
			log("INFORM " + hex(sessions.get(_session)) + " reply " + EProtocolCode.fromID(reply.getCode()) + " " + reply.getBody().toJSON(wDict.ACTION));
			return reply;
		}
		catch(Exception ex)
		{
			log("INFORM to session " + _session + " failed: " + ex);
			links.remove(_session);
			return null;
		}
	}

	/**
	 * True, after printing the refusal, for a body that carries a licence: the stand-in never sends one.
	 */
	private static boolean refused(wObject _body)
	{
		if(!_body.contains(wDict.LICENSE)) return false;
		log("INFORM with LICENSE refused: this stand-in never sends a licence");
		return true;
	}

	private wPacket answer(WReceiver _receiver, wPacket _request) throws Exception
	{
		wObject body = _request.getBody();
		wPacket reply;
		switch(EProtocolCode.fromID(_request.getCode()))
		{
			case CNTR_REGISTRATE: reply = registrate(body); break;
			case CNTR_LOGIN: reply = login(_receiver, body); break;
			default:
				// Downloads may come without a session; they are served as serial 0.
				Long session = body.contains(wDict.SESSION_ID) ? body.get(wDict.SESSION_ID).getLong() : null;
				Long serial = null == session ? Long.valueOf(0) : sessions.get(session);
				if(null != session && null != serial) links.put(session, _receiver);
				if(null == serial) reply = new wPacket(EProtocolCode.INVALID_SESSION);
				else if(deleted.contains(serial)) reply = new wPacket(EProtocolCode.DELETED);
				else reply = serve(_request, serial);
		}
		reply.setSN(_request.getSN());
		return reply;
	}

	private wPacket serve(wPacket _request, long _serial) throws Exception
	{
		wObject body = _request.getBody();
		wPacket reply = new wPacket(EProtocolCode.OK);
		switch(EProtocolCode.fromID(_request.getCode()))
		{
			case CNTR_ECHO:
				log("ECHO " + hex(_serial) + " " + body.toJSON(wDict.ACTION));
				if(null != echoHandler) echoHandler.accept(body);
				reply.getBody().add(new wNumber(wDict.TIME, System.currentTimeMillis()));
				wObject controller = content(EContentType.PROJECT, _serial);
				controller = null == controller ? null : controller.get(wDict.CONTROLLER);
				for(wDict key : new wDict[] {wDict.LOGGING, wDict.LOG_LEVEL})
					if(null != controller && controller.contains(key)) reply.getBody().add(controller.get(key));
				return reply;
			case DOWNLOAD_INIT:
				EContentType type = EContentType.fromInt(body.get(wDict.CONTENT_TYPE_ID).getInteger());
				wObject content = null == type ? null : content(type, _serial);
				if(null == content) return new wPacket(EProtocolCode.ABSENT);
				byte[] bytes = WJson.toBytes(content);
				long id = offer(bytes);
				oneShot.add(id);
				log("DOWNLOAD_INIT " + hex(_serial) + " " + type + " id:" + id + " length:" + bytes.length);
				reply.getBody().add(new wNumber(wDict.ID, id));
				reply.getBody().add(new wNumber(wDict.LENGTH, bytes.length));
				return reply;
			case DOWNLOAD:
				byte[] data = contents.get(body.get(wDict.ID).getLong());
				int offset = body.get(wDict.OFFSET).getInteger();
				if(null == data || offset < 0 || offset >= data.length) return new wPacket(EProtocolCode.ABSENT);
				reply.getBody().add(new wBytes(wDict.DATA, Arrays.copyOfRange(data, offset, Math.min(data.length, offset + CHUNK))));
				return reply;
			case DOWNLOAD_DONE:
				long doneId = body.get(wDict.ID).getLong();
				log("DOWNLOAD_DONE " + hex(_serial) + " id:" + doneId);
				if(oneShot.remove(doneId)) contents.remove(doneId);
				return reply;
			default:
				return new wPacket(EProtocolCode.UNSUPPORTED);
		}
	}

	private wPacket registrate(wObject _body) throws Exception
	{
		long serial = random.nextLong() >>> 16;
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String key = Utils.printHexBinary(bytes);
		keys.put(serial, key);
		saveRegistry();
		log("REGISTRATE " + _body.toJSON(wDict.ACTION) + " -> serial " + hex(serial));
		wPacket reply = new wPacket(EProtocolCode.OK);
		reply.getBody().add(new wString(wDict.SERIAL, hex(serial)));
		reply.getBody().add(new wString(wDict.KEY, key));
		return reply;
	}

	private wPacket login(WReceiver _receiver, wObject _body) throws Exception
	{
		if(!_body.contains(wDict.SERIAL))
		{
			// Logout: a login with only the session id ends that session.
			Long session = _body.contains(wDict.SESSION_ID) ? _body.get(wDict.SESSION_ID).getLong() : null;
			log("LOGOUT " + hex(null == session ? null : sessions.get(session)));
			if(null != session && null != sessions.remove(session)) links.remove(session);
			return new wPacket(EProtocolCode.OK);
		}
		long serial = _body.get(wDict.SERIAL).getLong();
		String key = keys.get(serial);
		byte[] hash = _body.contains(wDict.HASH) ? _body.get(wDict.HASH).getBytes() : null;
		if(null == key || null == hash || !MessageDigest.isEqual(hash, WJson.hash(key)))
		{
			log("LOGIN " + hex(serial) + " refused");
			return new wPacket(EProtocolCode.ACCESS_DENIED);
		}
		if(deleted.contains(serial)) return new wPacket(EProtocolCode.DELETED);
		long session = random.nextLong() >>> 1;
		sessions.put(session, serial);
		links.put(session, _receiver);
		log("LOGIN " + hex(serial) + " " + _body.toJSON(wDict.ACTION) + " -> session " + session);
		pusher.execute(() -> inform(session, timestamps()));
		wPacket reply = new wPacket(EProtocolCode.OK);
		reply.getBody().add(new wNumber(wDict.SESSION_ID, session));
		reply.getBody().add(new wNumber(wDict.TIME, System.currentTimeMillis()));
		return reply;
	}

	/**
	 * The content of a type for a controller: its JSON file with TIMESTAMP set to the file's time
	 * and the controller's SERIAL in CONTROLLER; null without a file.
	 */
	private wObject content(EContentType _type, long _serial) throws Exception
	{
		File file = file(_type);
		if(!file.exists()) return null;
		wObject result = WJson.parse(null, file);
		result.put(new wNumber(wDict.TIMESTAMP, file.lastModified()));
		if(result.contains(wDict.CONTROLLER)) result.get(wDict.CONTROLLER).put(new wNumber(wDict.SERIAL, _serial));
		return result;
	}

	private File file(EContentType _type)
	{
		return new File(folder, _type.name().toLowerCase() + ".json");
	}

	private long timestamp(EContentType _type)
	{
		return file(_type).lastModified();
	}

	/**
	 * The inform body with PROJECT_TIMESTAMP and SCENARIOS_TIMESTAMP of the files there are.
	 */
	private wObject timestamps()
	{
		wObject result = new wObject(wDict.BODY);
		for(EContentType type : TIMESTAMP_KEYS.keySet())
		{
			long time = timestamp(type);
			if(0 != time) result.add(new wNumber(TIMESTAMP_KEYS.get(type), time));
		}
		return result;
	}

	/**
	 * Pushes the timestamps when a served file changes.
	 */
	private void watch()
	{
		while(running)
		{
			try
			{
				Thread.sleep(1000);
				boolean changed = false;
				for(EContentType type : TIMESTAMP_KEYS.keySet())
				{
					long time = timestamp(type);
					changed |= served.put(type, time) != time;
				}
				if(changed && running) pusher.execute(() -> inform(timestamps()));
			}
			catch(Exception ex)
			{
			}
		}
	}

	private synchronized void saveRegistry() throws Exception
	{
		if(null == registry) return;
		JSONObject json = new JSONObject();
		for(Map.Entry<Long, String> entry : keys.entrySet())
			json.put(hex(entry.getKey()), entry.getValue());
		Files.write(registry.toPath(), json.toString(1).getBytes(StandardCharsets.UTF_8));
	}

	private static String hex(Long _value)
	{
		return null == _value ? "-" : Long.toHexString(_value).toUpperCase();
	}

	private static void log(String _text)
	{
		System.out.println("[cloud] " + _text);
	}

	/**
	 * Usage: CloudServer <port> <data folder> [registry file]
	 */
	public static void main(String[] _args) throws Exception
	{
		if(2 > _args.length)
		{
			System.err.println("usage: CloudServer <port> <data folder> [registry file]");
			System.exit(1);
		}
		CloudServer cloud = new CloudServer(Integer.parseInt(_args[0]), new File(_args[1]));
		if(2 < _args.length) cloud.setRegistry(new File(_args[2]));
		cloud.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for(String line = in.readLine(); null != line; line = in.readLine())
		{
			try
			{
				line = line.trim();
				if(line.startsWith("offer "))
				{
					byte[] data = Files.readAllBytes(new File(line.substring(6).trim()).toPath());
					CRC32 crc = new CRC32();
					crc.update(data);
					log("offered id:" + cloud.offer(data) + " length:" + data.length + " crc32:" + String.format("0x%08X", crc.getValue()));
				}
				else if(line.equals("delete"))
				{
					for(long session : cloud.links.keySet())
						cloud.delete(cloud.sessions.getOrDefault(session, -1L));
				}
				else if(!line.isEmpty())
					cloud.inform(WJson.parse(wDict.BODY, line));
			}
			catch(Exception ex)
			{
				log("bad line: " + ex);
			}
		}
		// Without standard input the server keeps running until it is killed.
		Thread.currentThread().join();
	}
}

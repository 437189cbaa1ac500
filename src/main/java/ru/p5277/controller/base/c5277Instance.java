/*
 * Holds the controller runtime that its subsystems reach back into through shared getters. A
 * constructor sets up logging and registers the Bouncy Castle security provider. start() then
 * builds the audio, session, communicator and scenario managers and loads the config. Outside
 * BY_CLIENT mode it also resolves a site id to a server host, opens a TCP client to that host,
 * optionally opens local servers, and starts the communicator and scenario dispatcher. shutdown()
 * stops these roughly in reverse order, and the clock offset kept here gives every caller the same
 * corrected time.
 */
package ru.p5277.controller.base;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProtocolType;
import c5277_interfaces.instances.Executable;
import c5277_interfaces.instances.Instance;

import java.io.File;
import java.io.FileWriter;
import java.security.Security;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.data.InformEventHandler;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.scenarios.ScenarioDispatcher;
import ru.p5277.controller.base.log.Log;
import ru.p5277.controller.base.log.LogRecord;
import ru.p5277.controller.base.network.SessionManager;
import ru.p5277.controller.base.network.UDPServer;
import ru.p5277.controller.base.network.functions.FunctionManager;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.p5277.controller.base.services.AudioManager;
import ru.pp.w5277c.wprot.LogHandler;
import ru.pp.w5277c.wprot.app.RecvHandler;
import ru.pp.w5277c.wprot.app.WClient;
import ru.pp.w5277c.wprot.app.WReceiver;
import ru.pp.w5277c.wprot.app.WServer;
import ru.pp.w5277c.wprot.links.NetWLink;
import ru.pp.w5277c.wprot.links.TCPWLink;
import ru.pp.w5277c.wprot.wPacket;

public class c5277Instance
{
    /**
     * Port for the outgoing link to the server; the shorter start() overloads pass it when no port
     * is given.
     */
    public static final int SERVER_PORT = 5277;
	/**
	 * Local port shared by the UDP server and the local TCP server.
	 */
	public static final int CLIENT_PORT = 15277;
	public static final String VERSION = "0.18";
	public static final long INFORM_PERIOD = 300;

	public static final int EXIT_STATUS_OK = 0;
	public static final int EXIT_STATUS_UPDATE = 2;

	/**
	 * Milliseconds, used both as the TCP link timeout and as the WClient timeout.
	 */
	public static final int SOCKET_TIMEOUT = 15000;
	
	/**
	 * Self reference so the anonymous receive handlers in start() can pass this object to the
	 * function managers.
	 */
	public c5277Instance inst;

	private int port;

	private boolean scenariosLogging = false;
	private boolean protocolLogging = false;
	
	private long startTimestamp = System.currentTimeMillis();
	/**
	 * Milliseconds added to the system clock by getCurrentTime() and getStartTimestamp(); changed
	 * only through setTimeDelta().
	 */
	private long timeDelta = 0;

	private Log log;
	private Config config;
	private Loader loader;
	private SessionManager sessionManager;
	
	private WClient wclient = null;

	private WServer localServer;
	private UDPServer udpServer;

	private AudioManager audioManager;
	private Communicator communicator = null;
	private ScenarioDispatcher scenarioDispatcher;

	private String info = "";
	private int siteId;
	private HashMap<Integer,String> hosts = new HashMap<Integer,String>();

	private EControllerType allowedType = null;

	private boolean shellExecAllowed = true;
	
	private boolean trafficCompress = false;
	
	private File watchdogFile = null;
	private Timer watchdogTimer = null;
	
	private String serverHost = null;
	
	private InformEventHandler ieHandler = null;
	
	/**
	 * Stays null until shutdown() runs, so getExitStatus() returning null means no shutdown was
	 * requested.
	 */
	private Integer exitStatus = null;
	
	private RealInterface bluetoothIface = null;
	/**
	 * Replaced by start(); the overloads without a protocol argument pass TCP.
	 */
	private EProtocolType protocolType = EProtocolType.UDP;
	
	private DeviceStorage ds;
	
	//Конструктор без параметров - только не инициализированная либа
	public c5277Instance() throws Exception
	{
		inst = this;
		info = "";
		// Logger that discards everything, so the log() helpers can be called on an instance that
		// was never started.
		log = new Log()
		{
			@Override public void setInformed(Collection<LogRecord> recs) {}
			@Override public void putRecord(LogRecord rec) {}
			@Override public LinkedList<LogRecord> getRecords() { return null; }
			@Override public void log(ELogType elt, String str, Object rec) {}
		};
		
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
	}
	
	public c5277Instance(Log _log, String _info, DeviceStorage _vs) throws Exception
	{
		inst = this;

		// The log must be non-null, because its level is read a few lines below.
		log = _log;
		ds = _vs;
		log(ELogType.INF,toString(),"---c5277_lib, v."+VERSION+"---------");
		log(ELogType.INF,toString(),"---c5277_interfaces, v.1.1.7---------");
		log(ELogType.INF,toString(),"LOG LEVEL " + _log.getLevel().toString());
		
		info = _info;
		
		Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
	}

	public int libShellExec(Instance _inst, String ... _args) throws Exception
	{
		// Returns 1 for any instance that cannot run shell commands.
		if(_inst instanceof Executable)
			return ((Executable)_inst).shellExec(_args);
		else
			return 1;
	}

	public void start(int siteId,Config _config, Loader _loader) throws Exception
	{
		start(siteId,SERVER_PORT,_config, _loader, null, null, EProtocolType.TCP);
	}
	
	public void start(int siteId,Config _config, Loader _loader,EControllerType _allowedType) throws Exception
	{
		start(siteId,SERVER_PORT,_config, _loader, _allowedType, null, EProtocolType.TCP);
	}
	
	public void start(int siteId,int _port,Config _config, Loader _loader,EControllerType _allowedType) throws Exception
	{
		start(siteId,_port,_config, _loader, _allowedType, null, EProtocolType.TCP);
	}                 
	                  
	public void start(int siteId,int _port,Config _config, Loader _loader,EControllerType _allowedType, EProtocolType _protocolType) throws Exception
	{
		start(siteId,_port,_config, _loader, _allowedType, null, _protocolType);
	}

	/**
	 * Creates the managers before config.load(), so they exist even in BY_CLIENT mode, but they
	 * are started only on the networked path. Any exception from the config or host lookup leaves
	 * the managers created but not started.
	 */
	public void start(int siteId,int _port,Config _config, Loader _loader,EControllerType _allowedType, RealInterface _extBlIface, EProtocolType _protocolType) throws Exception
	{
		allowedType = _allowedType;
		bluetoothIface = _extBlIface;
		audioManager = new AudioManager(this);
		sessionManager = new SessionManager(this);
		communicator = new Communicator(this);
		scenarioDispatcher = new ScenarioDispatcher(this);

		protocolType = _protocolType;
		
		port = _port;
		loader = _loader;
		config = _config;
		config.load();
		
		// BY_CLIENT mode skips site id resolution and all network setup; serverHost stays null and
		// nothing is started.
		if((null != _allowedType) && (EControllerType.BY_CLIENT == _allowedType)) {
			log(ELogType.INF,toString(),"---BY_CLIENT MODE");
		} else {
				//Установка идентификатора клиента
				if(-1 != _config.getSiteId()) {
					this.siteId = _config.getSiteId();
					log(ELogType.INF,toString(),"---SITE ID:" + Integer.toString(this.siteId) + " from config ---------");
				} else if(-1 != siteId) {
					this.siteId = siteId;
					log(ELogType.INF,toString(),"---SITE ID:" + Integer.toString(this.siteId) + " from app ---------");
				} else {
					try {
						Scanner sc = new Scanner(this.getClass().getResourceAsStream("/resources/siteid.txt"));    
						this.siteId=sc.nextInt();                         
						sc.close();
						log(ELogType.INF,toString(),"---SITE ID:" + Integer.toString(this.siteId) + " from resource ---------");
					}catch(Exception ex)
					{
						// Reached when the first resource is missing or holds no integer.
						try {
							Scanner sc = new Scanner(this.getClass().getResourceAsStream("/siteid.txt"));    
							this.siteId=sc.nextInt();                         
							sc.close();
							log(ELogType.INF,toString(),"---SITE ID:" + Integer.toString(this.siteId) + " from resource ---------");
						} catch(Exception ex2) {
							this.siteId = 1;
							log(ELogType.INF,toString(),"---SITE ID:" + Integer.toString(this.siteId) + " default ---------");
						}
					}
				}
			serverHost = null;
			// Only site ids 0 to 4 map to a host; any other id leaves serverHost null and start()
			// fails below.
			switch(this.siteId)
			{
				case 0: 
					serverHost = "localhost";
					break;
				case 1:
					serverHost = "cloud.example";
					break;
				case 2:
					serverHost = "partner.example";
					break;
				case 3:
					serverHost = "lab.partner.example";
					break;
				case 4:
					serverHost = "demo.cloud.example";//Demo
					break;
			}
			
			if(null == serverHost) throw new Exception("Unknkown host, site_id:" + Integer.toString(this.siteId));
				
			log(ELogType.INF,toString(),"Server address: " + serverHost + ":" + _port + "[" + _protocolType + "]");
			
			// Each callback checks protocolLogging when it runs, so setProtocolLogging() takes
			// effect on an already open link.
			LogHandler wlh = new LogHandler()
			{
				@Override
				public void info(Object _obj)
				{
					if(protocolLogging) log.log(ELogType.INF,"WProt",_obj);
				}

				@Override
				public void error(Object _obj)
				{
					if(protocolLogging) {
						if(_obj instanceof Exception) {
							log.log(ELogType.ERR,"WProt",Utils.exceptionStacktrace((Exception)_obj));
						} else {
							log.log(ELogType.ERR,"WProt",_obj);
						}
					}
				}

				@Override
				public void panic(Object _obj)
				{
					if(protocolLogging) log.log(ELogType.PNC,"WProt",_obj);
				}
			};
			
			NetWLink wlink;
			
			// The switch has only a default branch, so every protocol type, UDP included, gets a
			// TCP link to the server.
			switch(_protocolType)
			{
				default:
					wlink = new TCPWLink(serverHost, _port, SOCKET_TIMEOUT, wlh);
					wclient = new WClient(wlink, SOCKET_TIMEOUT, new RecvHandler()
					{
						@Override
						public wPacket recv(WReceiver _recv, wPacket _packet, String _remoteAddr) throws Exception
						{
							// Packets arriving from the server are passed to FunctionManager, and
							// its result is the packet returned.
							return FunctionManager.exec(inst,_packet);
						}
					});
					wclient.setDicts(EProtocolCode.ABSENT,wDict.ACTION);
					// The local UDP and TCP servers on CLIENT_PORT are opened unless the allowed
					// type is CLOUD; a null type counts as not CLOUD.
					if((null == _allowedType) || (EControllerType.CLOUD != _allowedType)) {
						udpServer = new UDPServer(this, CLIENT_PORT);
						localServer = new WServer(new TCPWLink(CLIENT_PORT, 3000, wlh), new RecvHandler()
						{
							@Override
							public wPacket recv(WReceiver _receiver, wPacket _packet, String _remoteAddr) throws Exception
							{
								// Local requests go to LocalFunctionManager along with the sender
								// address.
								return LocalFunctionManager.exec(inst, _packet, _remoteAddr);
							}
						}, 2, 4, 3000);
					}
					break;
			}
			
			// Started only after the client and local servers exist.
			communicator.start();
			scenarioDispatcher.start();
			
		}
	}
	
	public void shutdown()
	{
		shutdown(EXIT_STATUS_OK);
	}
	
	/**
	 * Stops the communicator and dispatcher first, then waits one second before closing the
	 * network links. Each step checks for null, so it also works on an instance whose start()
	 * never ran or stopped early.
	 */
	public void shutdown(int _exitStatus)
	{
		exitStatus = _exitStatus;
		log(ELogType.DBG,"Shutdown... with code " + Integer.toString(_exitStatus));
		if(null != communicator) communicator.shutdown();
		if(null != scenarioDispatcher) scenarioDispatcher.shutdown();
		
		try {
			Thread.sleep(1000);
		}catch(Exception ex) {}
		if(null != wclient) wclient.shutdown();
		if(null != localServer) localServer.shutdown();
		if(null != udpServer) udpServer.shutdown();
		
		// Disables the loaded project after the network is down.
		if(null != config) {
			Project project = config.getProject();
			if(null != project) project.disable();
		}
		
		// Cancels the periodic writes, then overwrites the watchdog file with "V".
		if(null != watchdogTimer) {
			watchdogTimer.cancel();
			try {
				FileWriter fw = new FileWriter(watchdogFile);
				fw.write("V");
				fw.close();
				log(ELogType.DBG,"Watchdog stopped");
			}catch(Exception ex) {
				log(ELogType.ERR,ex);
			}
		}
		// Runs last, so the shutdown messages above are still logged.
		log.finish();
	}
	
	public Config getConfig()
	{
		return config;
	}
	
	public void setScenariosLogging(boolean _logging)
	{
		scenariosLogging = _logging;
		log(ELogType.INF,toString(),"SCEANRIOS LOGGING "+(scenariosLogging ? "ENABLED" : "DISABLED"));
	}
	
	public boolean isScenariosLogging()
	{
		return scenariosLogging;
	}

	public void setProtocolLogging(boolean _logging)
	{
		protocolLogging = _logging;
		log(ELogType.INF,toString(),"PROTOCOL LOGGING "+(protocolLogging ? "ENABLED" : "DISABLED"));
	}
	
	public boolean isProtocolLogging()
	{
		return protocolLogging;
	}

	public void setTrafficCompress(boolean _trafficCompress)
	{
		trafficCompress = _trafficCompress;
	}
	
	public boolean getTrafficCompress()
	{
		return trafficCompress;
	}

	public void log(Object _record)
	{
		log.log(ELogType.INF,"",_record);
	}
	
	public void log(ELogType _type,Object _record)
	{
		log.log(_type,"",_record);
	}
	
	public void log(ELogType _type,String _tag,Object _record)
	{
		log.log(_type,_tag,_record);
	}
	
	public Log getLog()
	{
		return log;
	}

	public void setTimeDelta(long _timeDelta)
	{
		// Differences of 22500 ms or less are ignored. From a delta of 0, a new value of 10000 is
		// dropped and 30000 is stored. The logged "now is" time still uses the old delta, because
		// it is computed before the assignment.
		if(Math.abs(timeDelta - _timeDelta) > 22500) {
			log("***Changed time delta:" + Long.toString(_timeDelta) + ", now is:" + Long.toString(System.currentTimeMillis() + timeDelta));
			timeDelta = _timeDelta;
		}
	}
	
	/**
	 * Writes "1" to the file, then a timer overwrites it with "." every 5000 ms, starting 5000 ms
	 * after enabling. FileWriter truncates the file, so it holds only the latest mark. Errors are
	 * logged and never thrown.
	 */
	public void watchdogEnable(String _filename)
	{
		try {
			watchdogFile = new File(_filename);
			FileWriter fw = new FileWriter(watchdogFile);
			fw.write("1");
			fw.close();
			log(ELogType.INF,"Watchdog enabled");
			watchdogTimer = new Timer("Watchdog timer");
			watchdogTimer.scheduleAtFixedRate(new TimerTask(){
				@Override
				public void run()
				{
					try {
						FileWriter fw = new FileWriter(watchdogFile);
						fw.write(".");
						fw.close();
					}catch(Exception ex) {
						log(ELogType.ERR,ex);
					}
				}
			},5000,5000);
		}catch(Exception ex) {
			log(ELogType.ERR,ex);
		}
	}
	
	/**
	 * Failures of the order are logged and not passed on to the caller.
	 */
	public void execOrder(Order _order)
	{
		try {
			log("Executing "+_order.toString());
			_order.exec();
		} catch(Exception ex) {
			log(ELogType.ERR,ex);
		}
	}
	
	/**
	 * Looks up the target device in the current project by the command's device id, queues the
	 * command on it, then calls inquiryRequest(false). Needs a loaded project that contains that
	 * device.
	 */
	public void execCommand(Command _command)
	{
		Device device = config.getProject().getDevices().get(_command.getDeviceId());
		device.addCommand(_command);
		device.inquiryRequest(false);
	}
	
	/**
	 * System time corrected by the delta from setTimeDelta().
	 */
	public long getCurrentTime()
	{
		return System.currentTimeMillis() + timeDelta;
	}
	
	public long getTimeDelta()
	{
		return timeDelta;
	}
	
	/**
	 * Shifted by the current delta, so it moves whenever setTimeDelta() accepts a new value.
	 */
	public long getStartTimestamp()
	{
		return startTimestamp + timeDelta;
	}
	
	public Loader getLoader()
	{
		return loader;
	}
	
	public UDPServer getUdpServer()
	{
		return udpServer;
	}

	public Communicator getCommunicator()
	{
		return communicator;
	}

	public ScenarioDispatcher getScenarioDispatcher()
	{
		return scenarioDispatcher;
	}
	
	public String getInfo()
	{
		return info;
	}
	
	public AudioManager getAudioManager()
	{
		return audioManager;
	}
	
	public SessionManager getSessionManager()
	{
		return sessionManager;
	}

	public void setShellExecuteAlowed(boolean _value)
	{
		shellExecAllowed = _value;
	}
	
	public boolean getShellExecuteAlowed()
	{
		return shellExecAllowed;
	}
	
	public EControllerType getAllowedType()
	{
		return allowedType;
	}
	
	/**
	 * Null in BY_CLIENT mode or before start() has resolved a host.
	 */
	public String getServerHost()
	{
		return serverHost;
	}

	public void setMeHandler(InformEventHandler _ieHandler)
	{
		ieHandler = _ieHandler;
	}
	
	public InformEventHandler getMeHandler()
	{
		return ieHandler;
	}
	
	public Integer getExitStatus()
	{
		return exitStatus;
	}
	
	public EProtocolType getProtocolType()
	{
		return protocolType;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public RealInterface getExtBlIface()
	{
		return bluetoothIface;
	}
	
	public WClient getWc()
	{
		return wclient;
	}
	
	public DeviceStorage getStorage()
	{
		return ds;
	}
	
	/**
	 * Used as the log tag for the startup messages.
	 */
	public String toString()
	{
		return "Main";
	}
}

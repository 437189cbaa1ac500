// Stand-in service library that watches the controller's local interfaces through an
// InterfaceDetectHandler and names the gateway on them. It is no vendor's library.
package standin.service;

import c5277_interfaces.LogHandler;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * init attaches the handler to the UDP_IP and UART detectors, disable detaches it. An interface
 * found is kept and answered with the gateway UID of the UID param (null without one), so the
 * controller puts an interrogator on it; a lost one is dropped.
 */
public class StandinDetectService extends StandinService implements InterfaceDetectHandler
{
	private static final EInterfaceType[] TYPES = {EInterfaceType.UDP_IP, EInterfaceType.UART};

	private final Set<Interface> interfaces = ConcurrentHashMap.newKeySet();

	public StandinDetectService(LogHandler _log, long _timeDelta)
	{
		super(_log, _timeDelta);
	}

	@Override
	public EProcResult init(HashMap<Integer, String> _params, ServiceHandler _handler)
	{
		super.init(_params, _handler);
		for(EInterfaceType type : TYPES)
			handler.ifaceDetectorAttach(type, this);
		return EProcResult.OK;
	}

	@Override
	public void disable()
	{
		for(EInterfaceType type : TYPES)
			handler.ifaceDetectorDettach(type, this);
	}

	@Override
	public String found(Interface _iface)
	{
		interfaces.add(_iface);
		log.log(ELogType.INF, toString(), "found " + _iface.getType() + " " + _iface + ", gateway " + getUId());
		return getUId();
	}

	@Override
	public void lost(Interface _iface)
	{
		interfaces.remove(_iface);
		log.log(ELogType.INF, toString(), "lost " + _iface.getType() + " " + _iface);
	}

	/**
	 * The interfaces found and not lost.
	 */
	public Set<Interface> getInterfaces()
	{
		return interfaces;
	}
}

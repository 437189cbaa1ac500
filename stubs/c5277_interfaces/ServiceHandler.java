// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Callbacks a service library calls on the controller; it also serves as the gateway handler of
 * the gateways the service drives.
 */
public interface ServiceHandler extends GatewayHandler
{
	void ifaceDetectorAttach(EInterfaceType _type, InterfaceDetectHandler _handler);

	void ifaceDetectorDettach(EInterfaceType _type, InterfaceDetectHandler _handler);

	/**
	 * Reports newly found devices and gateways.
	 */
	void attach(LinkedList<PnPInfo> _infos);

	Instance loadInstance(int _vendorId, int _deviceId, boolean _isGateway);

	/**
	 * Gateway instances of the vendor (all when null); null when there is no project.
	 */
	LinkedList<GatewayInstance> getGateways(Integer _vendorId);

	default void dettach(GatewayInstance _parentInstance, Instance _instance, Integer _orderSN)
	{
	}

	/**
	 * A single child is reported like a list of one; the instance is never known here.
	 */
	@Override
	default Instance attach(PnPInfo _info)
	{
		LinkedList<PnPInfo> infos = new LinkedList<>();
		infos.add(_info);
		attach(infos);
		return null;
	}

	@Override
	default void dettach(GatewayInstance _parentInstance, Instance _instance)
	{
		dettach(_parentInstance, _instance, null);
	}

	@Override
	default EProcResult event(Instance _instance, Packet _packet)
	{
		return EProcResult.REJECTED;
	}

	@Override
	default boolean isAwakeNecessary(String _UId)
	{
		return false;
	}

	@Override
	default void awake(String _UId)
	{
	}

	@Override
	default void inquireRequest(HashSet<Integer> _addrs)
	{
	}

	@Override
	default Boolean isExist(String _UId, Integer _deviceId, String _addr)
	{
		return null;
	}
}

// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;

import java.util.HashSet;

/**
 * Callbacks a gateway library calls on the controller.
 */
public interface GatewayHandler
{
	/**
	 * Returns the instance of a known child, or null when the child is new (it is then reported).
	 */
	Instance attach(PnPInfo _info);

	void dettach(GatewayInstance _parentInstance, Instance _instance);

	/**
	 * A packet received unasked for the given instance.
	 */
	EProcResult event(Instance _instance, Packet _packet);

	boolean isAwakeNecessary(String _UId);

	void awake(String _UId);

	/**
	 * Asks for an inquiry of the devices with the given bus addresses.
	 */
	void inquireRequest(HashSet<Integer> _addrs);

	/**
	 * Returns null when it cannot tell (no project).
	 */
	Boolean isExist(String _UId, Integer _deviceId, String _addr);
}

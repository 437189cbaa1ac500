// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.instances;

import c5277_interfaces.GatewayHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

/**
 * Library of a gateway; devices and gateways behind it reach the controller through it.
 */
public interface GatewayInstance extends Instance
{
	/**
	 * @param _parent the controller or the parent gateway
	 */
	EProcResult init(Instance _parent, GatewayHandler _handler, Interface _iface, HashMap<Integer, String> _params);

	void receiverInit();

	/**
	 * Interface to reach a child on the given port of this gateway; _num may be null.
	 */
	Interface getNextIface(Integer _ownerIfaceNum, EInterfaceType _type, Integer _num, HashMap<Integer, String> _params);

	EProcResult event(GatewayHandler _handler, Packet _packet);
}

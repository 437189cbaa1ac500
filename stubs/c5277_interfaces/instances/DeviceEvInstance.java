// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.instances;

import c5277_interfaces.DeviceHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

/**
 * Device library that receives packets unasked and turns them into measures.
 */
public interface DeviceEvInstance extends DeviceInstance
{
	/**
	 * Fills _measures from the packet, like Instance.inquire.
	 */
	EProcResult event(Packet _packet, HashMap<Integer, Object> _measures);

	/**
	 * Handler to call with each packet received unasked.
	 */
	void receiverInit(DeviceHandler _handler);
}

// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.DeviceInstance;

/**
 * Callback a device library calls with a packet it received unasked.
 */
public interface DeviceHandler
{
	EProcResult event(DeviceInstance _instance, Packet _packet);
}

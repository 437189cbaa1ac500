// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.listeners;

import c5277_interfaces.Packet;

/**
 * Receives packets an interface gets unasked.
 */
public interface InterfaceReceiveHandler
{
	void gotPacket(Packet _packet);
}

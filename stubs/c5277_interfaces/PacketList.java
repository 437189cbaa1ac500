// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Several received packets (e.g. broadcast replies); the list may still grow while it is read.
 */
public class PacketList extends Packet
{
	private final List<Packet> packets = new CopyOnWriteArrayList<>();

	public List<Packet> getPackets()
	{
		return packets;
	}
}

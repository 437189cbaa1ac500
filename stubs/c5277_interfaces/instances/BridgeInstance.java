// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.instances;

/**
 * Device library passing raw data through to the device.
 */
public interface BridgeInstance extends DeviceInstance
{
	void txAdd(byte[] _data);

	/**
	 * Data received so far, or null.
	 */
	byte[] rxPull();
}

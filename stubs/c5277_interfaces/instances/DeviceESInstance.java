// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.instances;

/**
 * Device library with extra scan support.
 */
public interface DeviceESInstance extends DeviceInstance
{
	/**
	 * Quick presence check of the device.
	 */
	boolean touch();
}

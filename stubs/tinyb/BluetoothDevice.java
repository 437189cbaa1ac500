// Stand-in for TinyB (Intel's Bluetooth library), written for this project from its callers: no adapter, discovery finds no devices.
package tinyb;

import java.util.Map;

/**
 * A remote Bluetooth device (the stand-in never finds one).
 */
public interface BluetoothDevice
{
	String getAddress();

	String getName();

	boolean getConnected();

	boolean setTrusted(boolean _trusted);

	/**
	 * The callback gets service data by service UUID.
	 */
	void enableServiceDataNotifications(BluetoothNotification<Map<String, byte[]>> _callback);

	void disableServiceDataNotifications();

	boolean disconnect();
}

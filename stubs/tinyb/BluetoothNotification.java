// Stand-in for TinyB (Intel's Bluetooth library), written for this project from its callers: no adapter, discovery finds no devices.
package tinyb;

/**
 * Callback for values a device notifies.
 */
public interface BluetoothNotification<T>
{
	void run(T _value);
}

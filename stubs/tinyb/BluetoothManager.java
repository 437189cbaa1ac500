// Stand-in for TinyB (Intel's Bluetooth library), written for this project from its callers: no adapter, discovery finds no devices.
package tinyb;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point to the Bluetooth adapter. This stand-in has no adapter: discovery finds nothing.
 */
public class BluetoothManager
{
	private static final BluetoothManager manager = new BluetoothManager();

	private BluetoothManager()
	{
	}

	public static BluetoothManager getBluetoothManager()
	{
		return manager;
	}

	/**
	 * There is no adapter to scan with; discovery only reports that it started.
	 */
	public boolean startDiscovery()
	{
		// Unlike TinyB, this starts no scan, so getDevices stays empty.
		return true;
	}

	public boolean stopDiscovery()
	{
		return true;
	}

	/**
	 * Devices discovered so far: none.
	 */
	public List<BluetoothDevice> getDevices()
	{
		return new ArrayList<>();
	}
}

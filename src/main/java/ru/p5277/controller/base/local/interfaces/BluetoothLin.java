/*
 * Connects to a Bluetooth device by MAC address through the tinyb manager and turns its
 * service-data notifications into packets for the receive handler. init stores the parameters.
 * connect merges in new ones, runs a discovery scan and subscribes to the matching device.
 * disconnect clears the handler before unsubscribing and dropping the device. There is no
 * request/response exchange: communicate always answers UNSUPPORTED, so data arrives only through
 * notifications.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.listeners.InterfaceReceiveHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.controller.base.c5277Instance;

import tinyb.BluetoothDevice;
import tinyb.BluetoothManager;
import tinyb.BluetoothNotification;

public class BluetoothLin extends RealInterface {
	
	private c5277Instance rootInst;
	private BluetoothDevice device = null;
	private String addr;
	/**
	 * Shared by every instance, and connect locks on it, so scans started from different instances
	 * do not overlap.
	 */
	private static final BluetoothManager manager = BluetoothManager.getBluetoothManager();

	/**
	 * Milliseconds; also the length of each discovery wait in connect.
	 */
	public static final long TIMEOUT = 3000l;
	
	public BluetoothLin(c5277Instance _rootInst) throws Exception {
		super(EInterfaceType.BLUETOOTH, null, TIMEOUT);
		
		rootInst = _rootInst;
	}
	
	@Override
	public EProcResult init(HashMap<Integer, String> _params) {
		params = _params;
		return EProcResult.OK;
	}

	@Override
	public synchronized EProcResult connect(HashMap<Integer, String> _params) {
		final BluetoothLin inst = this;
		rootInst.log(ELogType.DBG, toStrign(), "connecting");
		
		try {			
			// Parameters given to init and to each connect accumulate, and later values replace
			// earlier ones for the same key.
			if (null == params)
				params = new HashMap<Integer, String>();
			if(null != _params)
				params.putAll(_params);

			addr = params.get(EParamType.MAC_ADDRESS.getId());
			// A device that is still connected is kept as it is, and no new scan runs.
			if(null == device || !device.getConnected()) {
				synchronized (manager) {
					manager.startDiscovery();
					// Discovery runs for TIMEOUT ms (3 s) before the found devices are read.
					Thread.sleep(TIMEOUT);
					List<BluetoothDevice> list = manager.getDevices();
					if (null == list) {
						return EProcResult.SENSELESS;
					}
					for (BluetoothDevice tmp : list) {
						// Addresses are compared ignoring case, so lower- and upper-case hex forms
						// of the same MAC match.
						if(tmp.getAddress().equalsIgnoreCase(addr)) {
							rootInst.log(ELogType.DBG, toStrign(), "got device:" + tmp.getName());
							device = tmp;
							device.setTrusted(true);
							device.enableServiceDataNotifications(new BluetoothNotification<Map<String, byte[]>>() {
								@Override
								public void run(Map<String, byte[]> dataByServiceUUId) {
									rootInst.log(ELogType.DBG, inst.toStrign(), "data event, services:" + dataByServiceUUId.size());
									for(String serviceUUId : dataByServiceUUId.keySet()) {
										rootInst.log(ELogType.DBG, inst.toStrign(), "data event, service UUID:" + serviceUUId);
										// The handler is read once, so a disconnect that clears it
										// meanwhile cannot reach the delivery thread.
										final InterfaceReceiveHandler _handler = handler;
										if(null != _handler) {
											final byte[] data = dataByServiceUUId.get(serviceUUId);
											if(null != data) {
												rootInst.log(ELogType.DBG, inst.toStrign(), "data event, service UUID:" + serviceUUId + ", data:" + Utils.Bytes2Hex(data));
												final Packet packet = new Packet(data);
												// The service UUID is carried in the sequence-number
												// field so the handler can tell the services apart.
												packet.setSeqNum(serviceUUId);
												// Each packet is delivered on its own new thread, so
												// the notification callback does not wait for the
												// handler, and the order in which packets are
												// handled is not fixed.
												new Thread(new Runnable() {
													@Override
													public void run() {
														_handler.gotPacket(packet);
													}
												}).start();
											}
										}
									}
								}
							});
						}
					}
					manager.stopDiscovery();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			manager.stopDiscovery();
			rootInst.log(ELogType.ERR, ex);
			return EProcResult.FAULT;
		}
		rootInst.log(ELogType.DBG, toStrign(), "connecting done");

		// device stays null when no discovered address matched, which gives BAD_CONNECTION.
		return (null == device ? EProcResult.BAD_CONNECTION : EProcResult.OK);
	}

	@Override
	public EProcResult disconnect() {
		rootInst.log(ELogType.DBG, toStrign(), "disconnecting");
		
		// Cleared first, so notifications that arrive during teardown are dropped by the null
		// check in the callback.
		handler = null;
		if(null != device) {
			try {
				// Failures in either teardown step are ignored, so the device reference is still
				// dropped.
				device.disableServiceDataNotifications();
			} catch (Exception ex1) {
			}
			try {
				device.disconnect();
			} catch (Exception ex2) {
			}
			rootInst.log(ELogType.DBG, toStrign(), "disconnected");
			device = null;
		}
		
		return EProcResult.OK;
	}

	@Override
	public synchronized Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silent) {
		Packet respPacket = new Packet(EProcResult.UNSUPPORTED);
		
		return respPacket;
	}
	
	/**
	 * Reports whether the address is among the manager's known devices rather than the link state,
	 * and stores that result in the shared connected flag.
	 */
	public AtomicBoolean getConnected() {
		boolean _connected = false;
		final BluetoothManager manager = BluetoothManager.getBluetoothManager();
		List<BluetoothDevice> list = manager.getDevices();
		if(null != list) {
			for (BluetoothDevice tmp : list) {
				if(tmp.getAddress().equalsIgnoreCase(addr)) {
					_connected = true;
					break;
				}
			}
		}
		connected.set(_connected);
		
		return connected;
	}
	
	public String toStrign() {
		// Appends the MAC address once connect has read one.
		return super.toString() + (null == addr ? "" : (" " + addr));
	}
	
}

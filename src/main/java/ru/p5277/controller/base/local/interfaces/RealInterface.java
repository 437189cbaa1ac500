/*
 * Base class for the locally attached interfaces. It adds the init/connect/disconnect/communicate
 * contract on top of Interface, a settable receive handler, and an optional direction handler that
 * Serial and I2C call around writes. toString gives "Iface " plus the runtime class name, for
 * example "Iface Serial".
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceReceiveHandler;

import java.util.HashMap;

public abstract class RealInterface extends Interface {
	/**
	 * Null by default; Serial and I2C check it for null before each call.
	 */
	protected DirectionHandler dh = null;

	public RealInterface(EInterfaceType _type, HashMap<Integer, String> _params, long _timeout) {
		super(_type, _params, _timeout);
	}
	
	public abstract EProcResult init(HashMap<Integer, String> _params);
	public abstract EProcResult connect(HashMap<Integer, String> _params);
	public abstract EProcResult disconnect();
	public abstract Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silent);
	
	public void setHandler(InterfaceReceiveHandler _handler) {
		handler = _handler;
	}
	
	public String toString() {
		return "Iface " + getClass().getSimpleName();
	}
	

}

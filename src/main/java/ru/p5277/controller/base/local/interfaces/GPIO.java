/*
 * Exposes the controller's GPIO pins as an interface. connect and disconnect only flip the
 * connected flag, and communicate always answers UNSUPPORTED. All pin work goes through gpioOpen,
 * gpioSet, gpioGet and gpioClose, which pass their arguments straight to the Controller given to
 * the constructor and return its result. No pin state is kept here, so the order of opening, using
 * and closing pins is left to the controller.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Controller;

public class GPIO extends RealInterface {

	private c5277Instance rootInst;
	private Controller controller;

	public GPIO(c5277Instance _rootInst, Controller _controller) {
		// 300 ms default timeout; no parameters are taken at construction.
		super(EInterfaceType.TTL_GPIO, null, 300l);
		
		rootInst = _rootInst;
		controller = _controller;
	}
	
	@Override
	public EProcResult init(HashMap<Integer, String> _params) {
		params = _params;
		return EProcResult.OK;
	}

	@Override
	public EProcResult connect(HashMap<Integer, String> _params) {
		connected.set(true);
		return EProcResult.OK;
	}

	@Override
	public EProcResult disconnect() {
		connected.set(false);
		return EProcResult.OK;
	}

	@Override
	public Packet communicate(Packet _reqBp, int _expectedSize, long _timeout, boolean _silent) {
		return new Packet(EProcResult.UNSUPPORTED);
	}

	public EProcResult gpioOpen(int _num, EGPIOMode _mode) {
		return controller.gpioOpen(_num, _mode);
	}

	public void gpioSet(int _num, boolean _enable) {
		controller.gpioSet(_num, _enable);
	}

	public boolean gpioGet(int _num) {
		return controller.gpioGet(_num);
	}

	public EProcResult gpioClose(int _num) {
		return controller.gpioClose(_num);
	}
	
}

/*
 * Declares a Parallel interface type, built entirely by InterfaceInfo from the instance and the
 * wObject.
 */
package ru.p5277.controller.base.local.interfaces;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.InterfaceInfo;
import ru.pp.w5277c.wprot.wObject;

public class Parallel extends InterfaceInfo {

	public Parallel(c5277Instance _rootInst, wObject _wObj) throws Exception {
		super(_rootInst, _wObj);
	}

}

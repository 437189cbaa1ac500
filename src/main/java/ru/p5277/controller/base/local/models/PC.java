/*
 * Models a plain computer as a controller: the constructor registers one detector for UART and one
 * for UDP_IP, and getRealIface adds only Bluetooth on top of what the base class returns.
 */
package ru.p5277.controller.base.local.models;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;

import java.util.HashSet;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.interfaces.BluetoothLin;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.p5277.controller.base.local.interfaces.detectors.SerialDetector;
import ru.p5277.controller.base.local.interfaces.detectors.UDPDetector;
import ru.pp.w5277c.wprot.wObject;

/**
 *
 * PC model
 */
public class PC extends Controller {
	public PC(c5277Instance _rootInst, wObject _wObj) throws Exception {
		super(_rootInst, _wObj);

		//Uarts
		InterfaceDetector sd = new SerialDetector(_rootInst);
		// No I2C detector is registered here, unlike the board models.
		HashSet<InterfaceDetector> tmp = new HashSet();
		tmp.add(sd);
		detectors.put(EInterfaceType.UART, tmp);

		//UDP_IP
		InterfaceDetector udpd = new UDPDetector(_rootInst);
		tmp = new HashSet();
		tmp.add(udpd);
		detectors.put(EInterfaceType.UDP_IP, tmp);

	}

	@Override
	public RealInterface getRealIface(EInterfaceType _type, Integer _ifaceNum) {
		RealInterface result = super.getRealIface(_type, _ifaceNum);

		// Bluetooth prefers the external interface held by the root instance and creates a
		// BluetoothLin only when that is null. Any other type the base class did not supply is
		// logged and gives null.
		if(null == result) {
			try {
				switch(_type) {
					case BLUETOOTH:
						if(null != rootInst.getExtBlIface()) result = rootInst.getExtBlIface();
						else result = new BluetoothLin(rootInst);
						break;
					default:
						rootInst.log(ELogType.ERR, this.toString(), "Unsupported interface type:" + _type + ", for " + this.toString());
						break;
				}
			} catch(Exception ex) {
				// Failures while creating the interface are printed and logged and turned into a
				// null result.
				ex.printStackTrace();
				rootInst.log(ELogType.ERR, ex);
			}
		}

		return result;
	}
}

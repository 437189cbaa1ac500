/*
 * Binds a controller model to Orange Pi hardware. The constructor installs a Pi4J GPIO provider
 * for the board and registers one detector each for UART, I2C and UDP_IP in the inherited
 * detectors map. getRealIface first asks the base class for an interface, and builds an I2C or
 * GPIO interface itself only when that returns null; the GPIO interface is handed this controller.
 * The gpio methods share gpioController and turn a pin number into a pin with
 * OrangePiPin.getPinByAddress, so gpioSet and gpioGet act only on a pin that gpioOpen has
 * provisioned.
 */
package ru.p5277.controller.base.local.models;

import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPin;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.OrangePiGpioProvider;
import com.pi4j.io.gpio.OrangePiPin;
import com.pi4j.io.gpio.PinMode;
import com.pi4j.io.gpio.PinPullResistance;

import java.util.HashSet;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.interfaces.GPIO;
import ru.p5277.controller.base.local.interfaces.I2C;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.detectors.I2CDetector;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.p5277.controller.base.local.interfaces.detectors.SerialDetector;
import ru.p5277.controller.base.local.interfaces.detectors.UDPDetector;
import ru.pp.w5277c.wprot.wObject;

/**
 * OrangePi model
 */
public class OrangePi extends Controller {

	/**
	 * Every gpio method looks its pins up through this one controller, so provisioning done in
	 * gpioOpen is what gpioSet, gpioGet and gpioClose later find.
	 */
	private GpioController gpioController;

	public OrangePi(c5277Instance _rootInst, EControllerType _type, wObject _wObj) throws Exception {
		super(_rootInst, _wObj);

		// A failure to set up the GPIO provider is only logged, so the controller still gets built
		// with UART, I2C and UDP detection. gpioController then stays null, and the gpio calls
		// report FAULT, do nothing or read false.
		try {
			// The default provider is set before getInstance, so the controller that getInstance
			// returns drives pins through the Orange Pi provider.
			GpioFactory.setDefaultProvider(new OrangePiGpioProvider());
			gpioController = GpioFactory.getInstance();
		} catch(Exception ex) {
			_rootInst.log(ELogType.ERR, ex);
		}

		//Uarts
		InterfaceDetector detector = new SerialDetector(_rootInst);
		// Each interface type maps to a set of detectors, and here each set holds one detector;
		// put replaces any set already stored for that type.
		HashSet<InterfaceDetector> tmp = new HashSet();
		tmp.add(detector);
		detectors.put(EInterfaceType.UART, tmp);

		//I2C
		detector = new I2CDetector(_rootInst);
		tmp = new HashSet();
		tmp.add(detector);
		detectors.put(EInterfaceType.I2C, tmp);

		//UDP_IP
		detector = new UDPDetector(_rootInst);
		tmp = new HashSet();
		tmp.add(detector);
		detectors.put(EInterfaceType.UDP_IP, tmp);

	}

	@Override
	public RealInterface getRealIface(EInterfaceType _type, Integer _ifaceNum) {
		RealInterface result = super.getRealIface(_type, _ifaceNum);

		// Only a null from the base class leads to building an interface here; a non-null result
		// from the base is returned unchanged.
		if(null == result) {
			try {
				switch(_type) {
					case I2C:
						// A null interface number is logged as a warning and bus 0 is used
						// instead.
						if(null == _ifaceNum) {
							rootInst.log(ELogType.WRN, this.toString(), "iface num is null");
							result = new I2C(rootInst, 0);
						} else result = new I2C(rootInst, _ifaceNum);
						break;
					case TTL_GPIO:
						result = new GPIO(rootInst, this);
						break;
					// Other types that the base class did not supply are logged and leave result
					// null.
					default:
						rootInst.log(ELogType.ERR, this.toString(), "Unsupported interface type:" + _type + ", for " + this.toString());
						break;
				}

			} catch(Exception ex) {
				ex.printStackTrace();
				rootInst.log(ELogType.ERR, ex);
			}
		}
		return result;
	}

	@Override
	public EProcResult gpioOpen(int _num, EGPIOMode _mode) {
		EProcResult result = EProcResult.OK;
		if(null == gpioController) return EProcResult.FAULT;
		// Output modes set the level right after provisioning: OUT_VCC drives the pin high and
		// OUT_GND drives it low.
		if(EGPIOMode.OUT_GND == _mode || EGPIOMode.OUT_VCC == _mode) {
			// A pin that is already provisioned is released first, so reopening an output pin does
			// not fail in Pi4J. The input branch does the same.
			GpioPin pp = gpioController.getProvisionedPin(OrangePiPin.getPinByAddress(_num));
			rootInst.log("!!!Provisioned:" + (null == pp ? "null" : pp.toString()));
			if(null != pp) gpioController.unprovisionPin(pp);
			GpioPinDigitalOutput pin = gpioController.provisionDigitalOutputPin(OrangePiPin.getPinByAddress(_num));
			pin.setState(EGPIOMode.OUT_VCC == _mode);
		} else if(EGPIOMode.IN_FREE == _mode || EGPIOMode.IN_GND == _mode || EGPIOMode.IN_VCC == _mode) {
			GpioPin pp = gpioController.getProvisionedPin(OrangePiPin.getPinByAddress(_num));
			if(null != pp) gpioController.unprovisionPin(pp);
			GpioPinDigitalInput pin = gpioController.provisionDigitalInputPin(OrangePiPin.getPinByAddress(_num));
			// Each input mode picks its pull resistor: IN_VCC pulls up, IN_GND pulls down and
			// IN_FREE leaves the pin floating.
			switch(_mode) {
				case IN_FREE:
					pin.setPullResistance(PinPullResistance.OFF);
					break;
				case IN_VCC:
					pin.setPullResistance(PinPullResistance.PULL_UP);
					break;
				case IN_GND:
					pin.setPullResistance(PinPullResistance.PULL_DOWN);
					break;
			}
		} else result = EProcResult.UNSUPPORTED;
		// OK means the pin was provisioned, while UNSUPPORTED means the mode was neither an output
		// nor an input mode and no pin was touched.
		return result;
	}

	@Override
	public void gpioSet(int _num, boolean _state) {
		if(null == gpioController) return;
		GpioPin pin = gpioController.getProvisionedPin(OrangePiPin.getPinByAddress(_num));
		// Only a provisioned output pin is written; an unopened pin or an input pin is left as it
		// is, with no error.
		if((null != pin) && pin.isMode(PinMode.DIGITAL_OUTPUT)) ((GpioPinDigitalOutput)pin).setState(_state);
	}

	@Override
	public boolean gpioGet(int _num) {
		boolean result = false;
		if(null == gpioController) return result;
		GpioPin pin = gpioController.getProvisionedPin(OrangePiPin.getPinByAddress(_num));
		if(null != pin) {
			// Both input and output pins are read, so for an output pin this gives the level last
			// driven; an unopened pin reads false.
			if(pin.isMode(PinMode.DIGITAL_INPUT)) result = ((GpioPinDigitalInput)pin).getState().isHigh();
			else if(pin.isMode(PinMode.DIGITAL_OUTPUT)) result = ((GpioPinDigitalOutput)pin).getState().isHigh();
		}
		return result;
	}

	@Override
	public EProcResult gpioClose(int _num) {
		if(null == gpioController) return EProcResult.FAULT;
		GpioPin pin = gpioController.getProvisionedPin(OrangePiPin.getPinByAddress(_num));
		// Closing a pin that was never opened is not an error and still returns OK.
		if(null != pin) gpioController.unprovisionPin(pin);
		return EProcResult.OK;
	}

}

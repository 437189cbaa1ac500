/*
 * Binds a controller model to Raspberry Pi hardware in the same way as the Orange Pi model, but
 * uses RaspiGpioProvider and RaspiPin for pin numbers. The constructor sets up the Pi4J controller
 * and registers UART, I2C and UDP_IP detectors. getRealIface builds I2C or GPIO interfaces when
 * the base class returns null. The gpio methods share gpioController, so gpioSet and gpioGet take
 * effect only on a pin that gpioOpen has provisioned.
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
import com.pi4j.io.gpio.PinMode;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.RaspiGpioProvider;
import com.pi4j.io.gpio.RaspiPin;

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
 * RPi model
 */
public class RaspberryPi extends Controller {

	private GpioController gpioController;

	public RaspberryPi(c5277Instance _rootInst, EControllerType _type, wObject _wObj) throws Exception {
		super(_rootInst, _wObj);

		// Unlike the Orange Pi model, a failure here is not caught and leaves the constructor, so
		// no RaspberryPi is built without a GPIO controller; the gpio methods rely on this and do
		// not check for null.
		GpioFactory.setDefaultProvider(new RaspiGpioProvider());
		gpioController = GpioFactory.getInstance();

		//Uarts
		InterfaceDetector detector = new SerialDetector(_rootInst);
		// Each type's set holds a single detector, and put replaces any earlier entry for that
		// type.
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
					// Types other than I2C and TTL_GPIO that the base class did not supply are
					// logged and give null.
					default:
						rootInst.log(ELogType.ERR, this.toString(), "Unsupported interface type:" + _type + ", for " + this.toString());
						break;
				}

			} catch(Exception ex) {
				// Creation failures are printed and logged and give a null result.
				ex.printStackTrace();
				rootInst.log(ELogType.ERR, ex);
			}
		}
		return result;
	}

	@Override
	public EProcResult gpioOpen(int _num, EGPIOMode _mode) {
		EProcResult result = EProcResult.OK;
		if(EGPIOMode.OUT_GND == _mode || EGPIOMode.OUT_VCC == _mode) {
			// A pin that is already provisioned is released first, so reopening it does not fail in
			// Pi4J; the input branch does the same.
			GpioPin pp = gpioController.getProvisionedPin(RaspiPin.getPinByAddress(_num));
			if(null != pp) gpioController.unprovisionPin(pp);
			GpioPinDigitalOutput pin = gpioController.provisionDigitalOutputPin(RaspiPin.getPinByAddress(_num));
			// OUT_VCC starts the pin high and OUT_GND starts it low.
			pin.setState(EGPIOMode.OUT_VCC == _mode);
		} else if(EGPIOMode.IN_FREE == _mode || EGPIOMode.IN_GND == _mode || EGPIOMode.IN_VCC == _mode) {
			GpioPin pp = gpioController.getProvisionedPin(RaspiPin.getPinByAddress(_num));
			if(null != pp) gpioController.unprovisionPin(pp);
			GpioPinDigitalInput pin = gpioController.provisionDigitalInputPin(RaspiPin.getPinByAddress(_num));
			// IN_VCC pulls up, IN_GND pulls down and IN_FREE turns the resistor off.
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
		// UNSUPPORTED comes back when the mode is none of the two output or three input modes, and
		// then no pin is provisioned.
		return result;
	}

	@Override
	public void gpioSet(int _num, boolean _state) {
		GpioPin pin = gpioController.getProvisionedPin(RaspiPin.getPinByAddress(_num));
		// Writes go only to a provisioned output pin; any other pin is left unchanged.
		if((null != pin) && pin.isMode(PinMode.DIGITAL_OUTPUT)) ((GpioPinDigitalOutput)pin).setState(_state);
	}

	@Override
	public boolean gpioGet(int _num) {
		boolean result = false;
		GpioPin pin = gpioController.getProvisionedPin(RaspiPin.getPinByAddress(_num));
		// Only input pins are read, so an output pin or an unopened pin reads false, unlike the
		// Orange Pi model, which also reads outputs.
		if(null != pin && pin.isMode(PinMode.DIGITAL_INPUT)) result = ((GpioPinDigitalInput)pin).getState().isHigh();
		return result;
	}

	@Override
	public EProcResult gpioClose(int _num) {
		GpioPin pin = gpioController.getProvisionedPin(RaspiPin.getPinByAddress(_num));
		// An unopened pin is not an error, and OK comes back either way.
		if(null != pin) gpioController.unprovisionPin(pin);
		return EProcResult.OK;
	}

}

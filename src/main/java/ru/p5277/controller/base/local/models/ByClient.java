/*
 * Controller for a client machine. UART ports and a UDP interface are found by detectors, while
 * TCP, UDP, I2C and Bluetooth interfaces are handed out on request when the base controller has
 * none. GPIO calls drive Orange Pi pins through pi4j. Each GPIO method looks the pin up by address
 * among the provisioned pins, so gpioOpen must run before gpioSet or gpioGet can act on a pin, and
 * gpioClose releases it.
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
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.interfaces.BluetoothLin;
import ru.p5277.controller.base.local.interfaces.I2C;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.TCP_IP;
import ru.p5277.controller.base.local.interfaces.UDP_IP;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.p5277.controller.base.local.interfaces.detectors.SerialDetector;
import ru.p5277.controller.base.local.interfaces.detectors.UDPDetector;
import ru.pp.w5277c.wprot.wObject;

public class ByClient extends Controller
    {
    /**
     * Set up by gpio() on the first GPIO call, so that a client without the board builds this
     * controller as before.
     */
    private GpioController gpioController;
    /**
     * One TCP_IP shared by every getRealIface call that falls back to this controller.
     */
    private TCP_IP tcpIface;
    /**
     * Returned for UDP_IP requests; a separate instance from the one UDPDetector builds and adds.
     */
    private UDP_IP udpIface;
    
    public ByClient(c5277Instance _rootInst,wObject _wObj) throws Exception
        {
        super(_rootInst,_wObj);
        
        tcpIface=new TCP_IP(_rootInst);
        udpIface=new UDP_IP(_rootInst);

        //Serial
        SerialDetector sd=new SerialDetector(_rootInst);
        HashSet<InterfaceDetector> tmp=new HashSet<>();
        tmp.add(sd);
        // detectors maps each interface type to its set of detector threads; only UART and UDP are
        // watched on this model.
        detectors.put(EInterfaceType.UART,tmp);

        //UDP
        UDPDetector udpd=new UDPDetector(_rootInst);
        tmp=new HashSet<>();
        tmp.add(udpd);
        detectors.put(EInterfaceType.UDP_IP,tmp);
        }
    
    @Override
    public RealInterface getRealIface(EInterfaceType _type,Integer _ifaceNum)
        {
        // The base controller's answer wins; the switch below runs only when it has none.
        RealInterface result=super.getRealIface(_type,_ifaceNum);
        
        if(null==result)
            {
            try
                {
                switch(_type)
                    {
                    case I2C:
                        // A null number falls back to bus 0 with a warning, so the caller still
                        // gets an interface.
                        if(null==_ifaceNum)
                            {
                            rootInst.log(ELogType.WRN,toString(),"iface num is null");
                            return new I2C(rootInst,0);
                            }
                        // Each I2C request builds a new object, unlike TCP and UDP.
                        return new I2C(rootInst,_ifaceNum);
                    case TCP_IP:
                        // The same instance on every call.
                        return tcpIface;
                    case UDP_IP:
                        return udpIface;
                    // An external Bluetooth interface from the root instance is preferred;
                    // otherwise a new BluetoothLin is built on each call.
                    case BLUETOOTH:
                        //Ищем внешний блютуз
                        if(null!=rootInst.getExtBlIface())
                            {
                            return rootInst.getExtBlIface();
                            }
                        else
                            {
                            return new BluetoothLin(rootInst);
                            }
                    default:
                        // Falls through to return result, which is null at this point.
                        rootInst.log(ELogType.ERR,toString(),"Unsupported interface type:"+_type+", for "+toString());
                    }
                }
            catch(Exception ex)
                {
                // Construction failures are printed and logged, and null is returned.
                ex.printStackTrace();
                rootInst.log(ELogType.ERR,ex);
                }
            }
        
        return result;
        }

    /**
     * The GPIO controller with the Orange Pi provider, whose pin addresses the methods below use.
     */
    private synchronized GpioController gpio()
        {
        // Synchronized so that concurrent first calls set the provider and create the controller
        // only once.
        if(null==gpioController)
            {
            GpioFactory.setDefaultProvider(new OrangePiGpioProvider());
            gpioController=GpioFactory.getInstance();
            }
        return gpioController;
        }

    @Override
    public EProcResult gpioOpen(int _num,EGPIOMode _mode)
        {
        // Stays OK for the five known modes; any other mode leaves the pin untouched and gives
        // UNSUPPORTED.
        EProcResult result=EProcResult.OK;
        
        // Any pin already provisioned at this address is unprovisioned first, so it can be
        // provisioned again as an output or an input.
        if(EGPIOMode.OUT_GND==_mode||EGPIOMode.OUT_VCC==_mode)
            {
            //Определение цифрового выхода
            GpioPin pp=gpio().getProvisionedPin(OrangePiPin.getPinByAddress(_num));
            
            // Logs whether a pin was already provisioned at this address.
            rootInst.log("!!!Provisioned:"+(null==pp?"null":pp.toString()));
            
            if(null!=pp)
                {
                // gpioController can be used directly because gpio() was just called above and set
                // it.
                gpioController.unprovisionPin(pp);
                }

            GpioPinDigitalOutput pin=gpioController.provisionDigitalOutputPin(OrangePiPin.getPinByAddress(_num));
            // OUT_VCC drives the pin high and OUT_GND drives it low.
            pin.setState(EGPIOMode.OUT_VCC==_mode);
            }
        else if(EGPIOMode.IN_FREE==_mode||EGPIOMode.IN_GND==_mode||EGPIOMode.IN_VCC==_mode)
            {
            //Определение цифрового входа
            GpioPin pp=gpio().getProvisionedPin(OrangePiPin.getPinByAddress(_num));
            
            if(null!=pp)
                {
                gpioController.unprovisionPin(pp);
                }

            GpioPinDigitalInput pin=gpioController.provisionDigitalInputPin(OrangePiPin.getPinByAddress(_num));
            
            // IN_FREE turns the pull resistor off, IN_GND pulls down and IN_VCC pulls up.
            switch(_mode)
                {
                case IN_FREE:
                    pin.setPullResistance(PinPullResistance.OFF);
                    break;
                case IN_GND:
                    pin.setPullResistance(PinPullResistance.PULL_DOWN);
                    break;
                case IN_VCC:
                    pin.setPullResistance(PinPullResistance.PULL_UP);
                }
            }
        else result=EProcResult.UNSUPPORTED;
        
        return result;
        }

    @Override
    public void gpioSet(int _num,boolean _state)
        {
        // Does nothing if the pin was never opened or was opened as an input.
        GpioPin pin=gpio().getProvisionedPin(OrangePiPin.getPinByAddress(_num));
        
        if(null!=pin&&pin.isMode(PinMode.DIGITAL_OUTPUT))
            {
            ((GpioPinDigitalOutput)pin).setState(_state);
            }
        }

    @Override
    public boolean gpioGet(int _num)
        {
        GpioPin pin=gpio().getProvisionedPin(OrangePiPin.getPinByAddress(_num));
        
        // Reads outputs as well as inputs, so an output returns its last set level; an unopened
        // pin reads false.
        if(null!=pin)
            {
            if(pin.isMode(PinMode.DIGITAL_INPUT))
                {
                return ((GpioPinDigitalInput)pin).getState().isHigh();
                }
            else if(pin.isMode(PinMode.DIGITAL_OUTPUT))
                {
                return ((GpioPinDigitalOutput)pin).getState().isHigh();
                }
            }
        
        return false;
        }

    @Override
    public EProcResult gpioClose(int _num)
        {
        GpioPin pin=gpio().getProvisionedPin(OrangePiPin.getPinByAddress(_num));
        
        if(null!=pin)
            {
            gpioController.unprovisionPin(pin);
            }
        
        // OK whether or not a pin was open at this address.
        return EProcResult.OK;
        }
    }

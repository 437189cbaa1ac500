/*
 * Controller for a NanoPi board. It watches UART ports, I2C buses and UDP through detectors, and
 * falls back to building I2C and GPIO interfaces on request. Board pins are driven through pi4j
 * with the NanoPi provider. The GPIO controller is created in the constructor, not on first use as
 * in ByClient. GPIO methods find pins by address among the provisioned pins, so gpioOpen must come
 * before gpioSet or gpioGet can act on a pin.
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
import com.pi4j.io.gpio.NanoPiGpioProvider;
import com.pi4j.io.gpio.NanoPiPin;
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

public class NanoPi extends Controller
    {
    /**
     * Made in the constructor and used directly by every GPIO method below.
     */
    private GpioController gpioController;
    
    public NanoPi(c5277Instance _rootInst,EControllerType _type,wObject _wObj) throws Exception
        {
        super(_rootInst,_wObj);
        
        // The provider is set before getInstance, so the controller it returns is the one built
        // with this provider and the pins below are addressed through NanoPiPin.
        GpioFactory.setDefaultProvider(new NanoPiGpioProvider());
        gpioController=GpioFactory.getInstance();
        
        //Serial
        SerialDetector sd=new SerialDetector(_rootInst);
        HashSet<InterfaceDetector> tmp=new HashSet<>();
        tmp.add(sd);
        // Each interface type gets a set holding one detector thread: UART here, then I2C and UDP
        // below.
        detectors.put(EInterfaceType.UART,tmp);

        //I2C
        I2CDetector i2cd=new I2CDetector(_rootInst);
        tmp=new HashSet<>();
        tmp.add(i2cd);
        detectors.put(EInterfaceType.I2C,tmp);

        //UDP
        UDPDetector udpd=new UDPDetector(_rootInst);
        tmp=new HashSet<>();
        tmp.add(udpd);
        detectors.put(EInterfaceType.UDP_IP,tmp);
        }
    
    @Override
    public RealInterface getRealIface(EInterfaceType _type,Integer _ifaceNum)
        {
        // The base controller's answer comes first; I2C and TTL_GPIO interfaces are built here
        // only when it returns null.
        RealInterface result=super.getRealIface(_type,_ifaceNum);
        
        if(null==result)
            {
            try
                {
                switch(_type)
                    {
                    case I2C:
                        // A null bus number falls back to bus 0 with a warning.
                        if(null==_ifaceNum)
                            {
                            rootInst.log(ELogType.WRN,toString(),"iface num is null");
                            return new I2C(rootInst,0);
                            }
                        return new I2C(rootInst,_ifaceNum);
                    case TTL_GPIO:
                        // A new GPIO interface on each call, built with this controller passed in.
                        return new GPIO(rootInst,this);
                    default:
                        // Other types are logged, and result stays null.
                        rootInst.log(ELogType.ERR,toString(),"Unsupported interface type:"+_type+", for "+toString());
                    }
                }
            catch(Exception ex)
                {
                // Construction failures are printed and logged; result stays null.
                ex.printStackTrace();
                rootInst.log(ELogType.ERR,ex);
                }
            }
        
        return result;
        }

    @Override
    public EProcResult gpioOpen(int _num,EGPIOMode _mode)
        {
        // OK for the five known modes; any other mode changes nothing and gives UNSUPPORTED.
        EProcResult result=EProcResult.OK;
        
        // As in ByClient, a pin already provisioned at this address is unprovisioned first, so it
        // can be provisioned again.
        if(EGPIOMode.OUT_GND==_mode||EGPIOMode.OUT_VCC==_mode)
            {
            //Определение цифрового выхода
            GpioPin pp=gpioController.getProvisionedPin(NanoPiPin.getPinByAddress(_num));
            
            if(null!=pp)
                {
                gpioController.unprovisionPin(pp);
                }

            GpioPinDigitalOutput pin=gpioController.provisionDigitalOutputPin(NanoPiPin.getPinByAddress(_num));
            // OUT_VCC starts the pin high, OUT_GND low.
            pin.setState(EGPIOMode.OUT_VCC==_mode);
            }
        else if(EGPIOMode.IN_FREE==_mode||EGPIOMode.IN_GND==_mode||EGPIOMode.IN_VCC==_mode)
            {
            //Определение цифрового входа
            GpioPin pp=gpioController.getProvisionedPin(NanoPiPin.getPinByAddress(_num));
            
            if(null!=pp)
                {
                gpioController.unprovisionPin(pp);
                }

            GpioPinDigitalInput pin=gpioController.provisionDigitalInputPin(NanoPiPin.getPinByAddress(_num));
            
            // IN_FREE turns the pull resistor off, IN_GND pulls down, IN_VCC pulls up.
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
        // No effect if the pin was never opened or is an input.
        GpioPin pin=gpioController.getProvisionedPin(NanoPiPin.getPinByAddress(_num));
        
        if(null!=pin&&pin.isMode(PinMode.DIGITAL_OUTPUT))
            {
            ((GpioPinDigitalOutput)pin).setState(_state);
            }
        }

    @Override
    public boolean gpioGet(int _num)
        {
        GpioPin pin=gpioController.getProvisionedPin(NanoPiPin.getPinByAddress(_num));
        
        // Only input pins are read, so an output or unopened pin reads false, unlike ByClient,
        // which also reads outputs.
        if(null!=pin&&pin.isMode(PinMode.DIGITAL_INPUT))
            {
            return ((GpioPinDigitalInput)pin).getState().isHigh();
            }
        
        return false;
        }

    @Override
    public EProcResult gpioClose(int _num)
        {
        GpioPin pin=gpioController.getProvisionedPin(NanoPiPin.getPinByAddress(_num));
        
        if(null!=pin)
            {
            gpioController.unprovisionPin(pin);
            }
        
        // OK whether or not a pin was open at this address.
        return EProcResult.OK;
        }
    }

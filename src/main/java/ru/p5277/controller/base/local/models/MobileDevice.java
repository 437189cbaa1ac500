/*
 * Controller that watches for UDP through a UDPDetector and serves TCP and UDP interfaces on
 * request. It builds a new object on every call and does not consult the base controller's
 * getRealIface.
 */
package ru.p5277.controller.base.local.models;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;

import java.util.HashSet;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.TCP_IP;
import ru.p5277.controller.base.local.interfaces.UDP_IP;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.p5277.controller.base.local.interfaces.detectors.UDPDetector;
import ru.pp.w5277c.wprot.wObject;

public class MobileDevice extends Controller
    {
    public MobileDevice(c5277Instance _rootInst,wObject _wObj) throws Exception
        {
        super(_rootInst,_wObj);
        
        //UDP
        UDPDetector udpd=new UDPDetector(_rootInst);
        HashSet<InterfaceDetector> tmp=new HashSet<>();
        tmp.add(udpd);
        // Registered under UDP_IP only; this model has no serial or I2C detection.
        detectors.put(EInterfaceType.UDP_IP,tmp);
        
        }

    @Override
    public RealInterface getRealIface(EInterfaceType _type,Integer _ifaceNum)
        {
        try
            {
            // Any other type is logged as unsupported and null is returned.
            switch(_type)
                {
                case TCP_IP:
                    return new TCP_IP(rootInst);
                case UDP_IP:
                    return new UDP_IP(rootInst);
                default:
                    rootInst.log(ELogType.ERR,toString(),"Unsupported interface type:"+_type+", for "+toString());
                }
            }
        catch(Exception ex)
            {
            // Construction failures are printed and logged, and null is returned.
            ex.printStackTrace();
            inst.log(ELogType.ERR,ex);
            }            
        
        return null;
        }
    }

/*
 * Controller with no detectors that serves only network interfaces, building a new TCP_IP or
 * UDP_IP on every request without asking the base controller.
 */
package ru.p5277.controller.base.local.models;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.TCP_IP;
import ru.p5277.controller.base.local.interfaces.UDP_IP;
import ru.pp.w5277c.wprot.wObject;

public class Cloud extends Controller
    {
    public Cloud(c5277Instance _rootInst,wObject _wObj) throws Exception
        {
        super(_rootInst,_wObj);
        }

    @Override
    public RealInterface getRealIface(EInterfaceType _type,Integer _ifaceNum)
        {
        // Stays null, so any other interface type, or a failed construction, returns null; other
        // types are not logged.
        RealInterface result=null;
        
        try
            {
            if(EInterfaceType.TCP_IP==_type)
                {
                return new TCP_IP(rootInst);
                }
            else if(EInterfaceType.UDP_IP==_type)
                {
                return new UDP_IP(rootInst);
                }
            }
        catch(Exception ex)
            {
            // Construction errors are printed and logged, then null is returned.
            ex.printStackTrace();
            inst.log(ELogType.ERR,ex);
            }
        
        return result;
        }
    }

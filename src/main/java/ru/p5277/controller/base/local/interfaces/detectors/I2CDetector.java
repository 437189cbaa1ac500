/*
 * Polls I2C bus numbers 0 to 16 and keeps the inherited interface map in step with the buses that
 * can be opened. Each bus is keyed by its number as a decimal string, such as "1". Buses that no
 * longer open are removed first. Then an I2C interface is built, initialised with empty parameters
 * and added for each newly opened bus. A scan pauses for 300 ms at most once: after the first
 * removal, or before the first new interface is initialised, whichever comes first.
 */
package ru.p5277.controller.base.local.interfaces.detectors;

import c5277_interfaces.enums.ELogType;

import com.pi4j.io.i2c.I2CBus;
import com.pi4j.io.i2c.I2CFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.interfaces.I2C;

public class I2CDetector extends InterfaceDetector
    {
    public I2CDetector(c5277Instance _rootInst)
        {
        super(_rootInst);
        }

    @Override
    public void scanInterfaces() throws Exception
        {
        // Shared by both passes, so a scan with several losses and finds still sleeps only once.
        boolean waitFlag=false;
        HashMap<String,I2CBus> i2cBuses=new HashMap<>();

        // A bus that fails to open is left out of the map, so an interface registered for it is
        // treated as lost below. A bus that opens is closed at once: only its number is used.
        for(int busNum=0;busNum<17;busNum++)
            {
            try
                {
                I2CBus bus=I2CFactory.getInstance(busNum,10,TimeUnit.MILLISECONDS);

                i2cBuses.put(Integer.toString(busNum),bus);
                bus.close();
                }
            catch(Exception ex)
                {
                }
            }

        // Iterates a copy of the keys because removeIface deletes from ifaces during the loop.
        for(String ifaceId:new LinkedList<>(ifaces.keySet()))
            {
            if(!i2cBuses.keySet().contains(ifaceId))
                {
                rootInst.log(ELogType.INF,toString(),"lost:"+ifaceId);
                
                // removeIface returns null when the id was already gone, and then no pause is
                // taken.
                if(null!=removeIface(ifaceId)&&!waitFlag)
                    {
                    sleep(300);
                    waitFlag=true;
                    }
                }
            }

        for(I2CBus bus:i2cBuses.values())
            {
            // Same decimal-string key as the map, so bus 1 is matched against the ifaces entry
            // "1".
            String bus_id=Integer.toString(bus.getBusNumber());

            if(null==ifaces.get(bus_id))
                {
                I2C ri=new I2C(rootInst, bus.getBusNumber());

                rootInst.log(ELogType.INF,toString(),"found, bus:"+bus_id);
                
                if(!waitFlag)
                    {
                    sleep(300);
                    waitFlag=true;
                    }

                HashMap<Integer,String> params=new HashMap<>();

                // init runs before addIface, so handlers told through found get an interface that
                // is already initialised.
                ri.init(params);
                addIface(bus_id,ri);
                }
            }
        }
    }

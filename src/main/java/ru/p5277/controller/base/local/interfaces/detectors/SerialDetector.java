/*
 * Polls the system serial ports through jSerialComm and mirrors them in the inherited interface
 * map, keyed by the lower-cased system port name. Lost ports are removed first. Then a UART Serial
 * interface is initialised for each new port, using the port name as the system gives it. Unlike
 * the I2C scan, it pauses 300 ms after every removal and before every new port is initialised.
 */
package ru.p5277.controller.base.local.interfaces.detectors;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;

import com.fazecast.jSerialComm.SerialPort;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.Serial;

public class SerialDetector extends InterfaceDetector
    {
    public SerialDetector(c5277Instance _rootInst)
        {
        super(_rootInst);
        }

    @Override
    public void scanInterfaces() throws Exception
        {
        SerialPort[] serialPorts=SerialPort.getCommPorts();
        Set<String> portIds=new HashSet<>();

        //Ищем потерянные
        for(SerialPort sp:serialPorts)
            {
            // Lower-cased so ids match regardless of case: "COM3" and "com3" count as one port.
            portIds.add(sp.getSystemPortName().toLowerCase());
            }

        for(String ifaceId:new LinkedList<>(ifaces.keySet()))
            {
            if(!portIds.contains(ifaceId))
                {
                rootInst.log(ELogType.INF,toString(),"lost:"+ifaceId);
                
                if(null!=removeIface(ifaceId))
                    {
                    sleep(300);
                    }
                }
            }

        //Ищем найденные
        for(SerialPort sp:serialPorts)
            {
            String spId=sp.getSystemPortName().toLowerCase();

            if(null==ifaces.get(spId))
                {
                // The original case is kept for the port name passed to init while the map key
                // stays lower-case, so "COM3" is passed as "COM3" but stored as "com3".
                String ifaceId=sp.getSystemPortName();
                RealInterface ri=new Serial(EInterfaceType.UART,rootInst);

                rootInst.log(ELogType.INF,toString(),"found:"+ifaceId+" ("+sp.getDescriptivePortName()+")");
                
                sleep(300);

                HashMap<Integer,String> params=new HashMap<>();

                params.put(EParamType.SERIAL_PORT_NAME.getId(),ifaceId);
                ri.init(params);

                // Keyed by spId so that the next scan's lost check, which uses lower-cased names,
                // matches it.
                addIface(spId,ri);
                }
            }
        }
    }

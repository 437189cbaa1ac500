/*
 * Base thread for detectors that poll for interfaces once a second and report each appearance or
 * loss to attached handlers. Subclasses implement scanInterfaces and call addIface and
 * removeIface. Those two keep the ifaces map, the per-handler record in idhs and the controller's
 * interrogators in step. An interrogator is named after the detector class and the interface id,
 * such as "SerialDetector.com3", so removeIface can find the one that addIface or attach created.
 */
package ru.p5277.controller.base.local.interfaces.detectors;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.local.interfaces.RealInterface;

public abstract class InterfaceDetector extends Thread
    {
    /**
     * Pause in milliseconds before each scan.
     */
    private static final long PERIOD=1000;
    protected c5277Instance rootInst;
    /**
     * Each attached handler maps to the set of interfaces reported as lost to it on dettach or
     * disable: the ones it was told of through found.
     */
    protected final HashMap<InterfaceDetectHandler,HashSet<Interface>> idhs=new HashMap<>();
    /**
     * Current interfaces keyed by the id the subclass chooses; addIface stores only RealInterface
     * values, which attach relies on when it casts.
     */
    protected final HashMap<String,Interface> ifaces=new HashMap<>();
    /**
     * Starts true so the thread scans once started; only disable clears it and so ends run.
     */
    private AtomicBoolean enabled=new AtomicBoolean(true);

    public InterfaceDetector(c5277Instance _rootInst)
        {
        rootInst=_rootInst;
        }

    @Override
    public void run()
        {
        while(enabled.get())
            {
            try
                {
                sleep(PERIOD);
                // Checked again after the sleep, so a disable during the pause skips the scan.
                if(enabled.get())
                    scanInterfaces();
                }
            catch(Exception ex)
                {
                // A failed scan is logged and the loop goes on; the next scan repeats the whole
                // comparison.
                rootInst.log(ELogType.ERR,toString(),ex);
                }
            }
        }

    public abstract void scanInterfaces() throws Exception;

    /**
     * Stores the interface, offers it to each attached handler through found, and starts one
     * interrogator covering every non-null uid the handlers returned. With no handler attached, or
     * all of them returning null, only the map entry is made.
     */
    void addIface(String _ifaceId,RealInterface _realIface)
        {
        HashSet<String> gatewayUIds=new HashSet<>();
        
        ifaces.put(_ifaceId,_realIface);

        for(InterfaceDetectHandler idh:idhs.keySet())
            {
            try
                {
                String uid=idh.found(_realIface);
                // Recorded only after found returns, so a handler whose found throws is not told
                // of this interface on dettach or disable.
                idhs.get(idh).add(_realIface);

                if(null!=uid)
                    {
                    gatewayUIds.add(uid);
                    }
                }
            catch(Exception ex)
                {
                rootInst.log(ELogType.ERR,ex);
                }
            }
        
        if(!gatewayUIds.isEmpty())
            {
            // Named from the detector class plus the id, e.g. "I2CDetector.1"; removeIface
            // rebuilds the same name to find it.
            Interrogator interrogator=rootInst.getConfig().getProject().getController().addInterrogator(this.getClass().getSimpleName()+"."+_ifaceId,_realIface,gatewayUIds);
            
            // A null result means the controller made no interrogator, so nothing is started or
            // logged.
            if(null!=interrogator)
                {
                rootInst.log(ELogType.INF,toString(),interrogator.toString()+" created");

                interrogator.start();
                }
            }
        }

    /**
     * Removes the entry, disables its interrogator and tells every handler of the loss. Returns
     * the removed interface, or null with nothing done if the id was unknown; scanners use that
     * result to decide whether to pause.
     */
    Interface removeIface(String _ifaceId)
        {
        Interface iface=ifaces.remove(_ifaceId);

        if(null!=iface)
            {
            Interrogator interrogator=rootInst.getConfig().getProject().getController().removeInterrogator(this.getClass().getSimpleName()+"."+_ifaceId);
            
            if(null!=interrogator)
                {
                rootInst.log(ELogType.INF,toString(),interrogator.toString()+" removed");
                
                interrogator.disable();
                }
            
            // Loops over a copy, so a handler that detaches itself from inside lost does not break
            // the iteration.
            for(InterfaceDetectHandler idh:new LinkedList<>(idhs.keySet()))
                {
                try
                    {
                    // getOrDefault covers a handler detached meanwhile; lost is still called on
                    // every handler, whether or not it was recorded.
                    idhs.getOrDefault(idh,new HashSet<>()).remove(iface);
                    idh.lost(iface);
                    }
                catch(Exception ex)
                    {
                    rootInst.log(ELogType.ERR,ex);
                    }
                }
            }    
            
            return iface;
        }

    /**
     * Registers a handler with an empty record, replacing any earlier record for it. Unless
     * _onlyNew is set, each current interface is offered through found at once, and each non-null
     * uid gets its own interrogator holding just that uid.
     */
    public void attach(InterfaceDetectHandler _idh,boolean _onlyNew)
        {
        idhs.put(_idh,new HashSet<>());
        
        if(!_onlyNew)
            {
            for(String ifaceId:ifaces.keySet())
                {
                Interface iface=ifaces.get(ifaceId);

                try
                    {
                    String uid=_idh.found(iface);
                    idhs.get(_idh).add(iface);
                    
                    if(null!=uid)
                        {
                        HashSet<String> gatewayUIds=new HashSet<>();

                        gatewayUIds.add(uid);
                        
                        // Same name form as addIface; the cast holds because only addIface fills
                        // ifaces.
                        Interrogator interrogator=rootInst.getConfig().getProject().getController().addInterrogator(this.getClass().getSimpleName()+"."+ifaceId,(RealInterface)iface,gatewayUIds);

                        if(null!=interrogator)
                            {
                            rootInst.log(ELogType.INF,toString(),interrogator.toString()+" created");

                            interrogator.start();
                            }
                        }
                    }
                catch(Exception ex)
                    {
                    rootInst.log(ELogType.ERR,toString(),ex);
                    }
                }
            }
        }
    
    /**
     * Tells the handler about each interface recorded for it, then forgets the handler; for an
     * unknown handler only the removal runs.
     */
    public void dettach(InterfaceDetectHandler _idh)
        {
        HashSet<Interface> toldIfaces=idhs.get(_idh);
        
        if(null!=toldIfaces)
            {
            for(Interface iface:toldIfaces)
                {
                try
                    {
                    _idh.lost(iface);
                    }
                catch(Exception ex)
                    {
                    rootInst.log(ELogType.ERR,toString(),ex);
                    }
                }
            }
        
        idhs.remove(_idh);
        }

    /**
     * Tells handlers about their recorded interfaces and clears all state; the run loop exits
     * after its current sleep, or its current scan, with no further scan.
     */
    public void disable()
        {
        rootInst.log(ELogType.INF, toString()," stop");
        
        enabled.set(false);
        
        // Copy of the keys because a lost callback may detach its handler, which is also why the
        // record can be null below.
        for(InterfaceDetectHandler idh:new LinkedList<>(idhs.keySet()))
            {
            HashSet<Interface> toldIfaces=idhs.get(idh);

            if(null!=toldIfaces)
                {
                for(Interface iface:toldIfaces)
                    {
                    try
                        {
                        idh.lost(iface);
                        }
                    catch(Exception ex)
                        {
                        rootInst.log(ELogType.ERR,toString(),ex);
                        }
                    }
                }
            }
        
        idhs.clear();

        ifaces.clear();
        }

    @Override
    public String toString()
        {
        // Used as the log source name, e.g. "SerialDetector".
        return this.getClass().getSimpleName();
        }
    }

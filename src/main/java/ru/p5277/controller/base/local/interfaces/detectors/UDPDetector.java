/*
 * Adds a single UDP_IP interface on the first scan, keyed "UDP_IP" by its simple class name, and
 * never removes it in later scans.
 */
package ru.p5277.controller.base.local.interfaces.detectors;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.interfaces.UDP_IP;

public class UDPDetector extends InterfaceDetector
    {
    /**
     * Null until the first scan; once set, every later scan does nothing.
     */
    private UDP_IP ri;
    
    public UDPDetector(c5277Instance _rootInst) throws Exception
        {
        super(_rootInst);
        }

    @Override
    public void scanInterfaces() throws Exception
        {
        if(null==ri)
            {
            ri=new UDP_IP(rootInst);
            addIface(ri.getClass().getSimpleName(),ri);
            }
        }
    }

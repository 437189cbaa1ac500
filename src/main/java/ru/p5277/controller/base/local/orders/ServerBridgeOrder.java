/*
 * Passes a JSON text to a target device's handler as a packet, either from an incoming
 * SERVER_BRIDGE order or from one the controller creates for a device. exec sends it on its own
 * thread, and getWObjs adds the text as DATA.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.ELogType;

import java.nio.charset.StandardCharsets;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Device;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class ServerBridgeOrder extends Order {
    /**
     * Hides the inherited rootInst, and both constructors set it to the same instance passed to
     * the base class.
     */
    private c5277Instance rootInst;
    private String jsonStr;

    /**
     * The target device comes from the base constructor's id lookup, and DATA is optional.
     */
    public ServerBridgeOrder(c5277Instance _rootInst,wObject _wObj) throws Exception {
        super(_rootInst,null,EControllerOrderType.SERVER_BRIDGE,_wObj);
        this.rootInst = _rootInst;
        if(_wObj.contains(wDict.DATA))
            jsonStr = _wObj.get(wDict.DATA).getString();
    }

    /**
     * The device is assigned directly, because the serial-number base constructor sets no item.
     */
    public ServerBridgeOrder(c5277Instance _rootInst,int _sn, Device _device, String _jsonStr) {
        super(_rootInst,_sn, EControllerOrderType.SERVER_BRIDGE);
        this.rootInst = _rootInst;
        item = _device;
        this.jsonStr = _jsonStr;
    }

    public void exec() {
        // The handler call runs on a new thread, so exec returns without waiting. Its exceptions
        // are only logged, and a non-device item does nothing.
        Thread thread = new Thread(new Runnable() {

            public void run() {
                try {
                    if(item instanceof Device) {
                        Packet packet = new Packet();
                        // A null jsonStr still delivers a packet, just without data set.
                        if(null != jsonStr) {
                            // Encoded as UTF-8, with the packet length taken from the byte count.
                            byte[] tmp = jsonStr.getBytes(StandardCharsets.UTF_8);
                            packet.set(tmp,tmp.length);
                        }
                        ((Device)item).getHandler().event(((Device)item).getInstance(),packet);
                    }
                } catch(Exception ex) {
                    rootInst.log(ELogType.ERR,ex);
                }
            }
        });
        thread.start();
    }

    public wObject getWObjs() throws Exception {
        wObject wResult = super.getWObjs();
        if(null != jsonStr)
            wResult.add(new wString(wDict.DATA,jsonStr));
        return wResult;
    }
}

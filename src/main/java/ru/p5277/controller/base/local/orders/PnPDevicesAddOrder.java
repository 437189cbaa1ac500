/*
 * Announces plug-and-play devices and gateways that a service has found, so they can be added to
 * the project. known trims the found list down to UIDs the project lacks. An order is built only
 * when something is left, and getWObjs writes each remaining entry with its parameter maps. exec
 * does nothing, so the order only travels out through serialization.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.PnPInfo;

import java.util.LinkedList;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class PnPDevicesAddOrder extends Order {
    /**
     * One counter for all instances, used as the serial number. The first order gets 1, the next
     * 2, and so on.
     */
    private static int SN = 1;
    private LinkedList<PnPInfo> pnpInfos;

    public PnPDevicesAddOrder(c5277Instance _rootInst,LinkedList<PnPInfo> _pnpInfos) {
        // The post-increment passes the current counter value and then advances it.
        super(_rootInst,SN++,EControllerOrderType.PNP_DEVICES_ADD);
        pnpInfos = _pnpInfos;
    }

    @Override
    public void exec() {
    }

    /**
     * Drops from the list the devices and gateways the project already has (found by UID); true
     * when none is left to add.
     */
    public static boolean known(Project _project,LinkedList<PnPInfo> _pnpInfos) {
        // Removes entries from the caller's list in place, checking a gateway UID or a device UID
        // by the entry's own flag. With a null project nothing is removed, so the result is true
        // only for an empty list.
        if(null != _project)
            _pnpInfos.removeIf(info -> null != (info.isGateway() ? _project.getGatewayByUId(info.getUId()) : _project.getDeviceByUId(info.getUId())));
        return _pnpInfos.isEmpty();
    }

    /**
     * Adds an ITEMS array with one object per remaining entry after the common fields. The array
     * follows the list order.
     */
    public wObject getWObjs() throws Exception {
        wObject wResult = super.getWObjs();
        wObject wItems = new wArray(wDict.ITEMS);
        wObject wParams;
        for(PnPInfo info : pnpInfos) {
            wObject witem = new wObject();
            witem.add(new wString(wDict.GATEWAY_UID,info.getGatewayUId()));
            witem.add(new wNumber(wDict.VENDOR_ID,info.getVendorId()));
            witem.add(new wNumber(wDict.TYPE_ID,info.getTypeId()));
            witem.add(new wString(wDict.UID,info.getUId()));
            witem.add(new wString(wDict.NAME,info.getName()));
            witem.add(new wNumber(wDict.IS_GATEWAY,info.isGateway()));
            witem.add(new wString(wDict.PCB_VERSION,info.getPCBVersion()));
            witem.add(new wString(wDict.FW_VERSION,info.getFwVersion()));
            witem.add(new wNumber(wDict.IFACE_TYPE_ID,info.getPrefIfaceTypeId()));
            // PARAMS is written only for a non-empty map, as ID/VALUE pairs in the map's key
            // iteration order. IFACE_PARAMS below follows the same rule.
            if(null != info.getParams() && !info.getParams().isEmpty()) {
                wParams = new wArray(wDict.PARAMS);
                for(Integer key : info.getParams().keySet()) {
                    wObject wPair = new wObject();
                    wPair.add(new wNumber(wDict.ID,key));
                    wPair.add(new wString(wDict.VALUE,info.getParams().get(key)));
                    wParams.add(wPair);
                }
                witem.add(wParams);
            }
            if(null != info.getIfaceParams() && !info.getIfaceParams().isEmpty()) {
                wParams = new wArray(wDict.IFACE_PARAMS);
                for(Integer key : info.getIfaceParams().keySet()) {
                    wObject wPair = new wObject();
                    wPair.add(new wNumber(wDict.ID,key));
                    wPair.add(new wString(wDict.VALUE,info.getIfaceParams().get(key)));
                    wParams.add(wPair);
                }
                witem.add(wParams);
            }
            wItems.add(witem);
        }
        wResult.add(wItems);

        return wResult;
    }
}

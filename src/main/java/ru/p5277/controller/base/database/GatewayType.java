/*
 * Holds one gateway type record. The constructor copies the id, vendor and device ids and the PnP
 * and extrascan flags from a wObject, and getWObjs writes the same five values back under the same
 * keys.
 */
package ru.p5277.controller.base.database;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class GatewayType {
    private long id;
    private int vendorId;
    private int deviceId;
    private boolean isPnp;
    private boolean extrascan;

    /**
     * All five keys are read without a contains check.
     */
    public GatewayType(wObject _jObj) {
        id = _jObj.get(wDict.ID).getLong();
        vendorId = _jObj.get(wDict.VENDOR_ID).getInteger();
        deviceId = _jObj.get(wDict.DEVICE_ID).getInteger();
        isPnp = _jObj.get(wDict.PNP).getBoolean();
        extrascan = _jObj.get(wDict.EXTRASCAN).getBoolean();
    }

    public wObject getWObjs() throws Exception {
        wObject result = new wObject();

        result.add(new wNumber(wDict.ID, id));
        result.add(new wNumber(wDict.VENDOR_ID, vendorId));
        result.add(new wNumber(wDict.DEVICE_ID, deviceId));
        // The PnP and extrascan booleans go out as wNumber entries, like the numeric fields.
        result.add(new wNumber(wDict.PNP, isPnp));
        result.add(new wNumber(wDict.EXTRASCAN, extrascan));

        return result;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public boolean isPnp() {
        return isPnp;
    }

    public boolean isExtrascan() {
        return extrascan;
    }

    public long getId() { return id; }
}

/*
 * Holds one device type record read from a wObject: id, vendor and device ids, the extrascan and
 * PnP flags and a realm id. getWObjs writes the same six values back under the same keys. Every
 * key is read without a contains check.
 */
package ru.p5277.controller.base.database;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class DeviceType {
    private long id;
    private int vendorId;
    private int deviceId;
    private boolean isPnp;
    private boolean extrascan;
    private int realmId;

    public DeviceType(wObject _wObj) {
        id = _wObj.get(wDict.ID).getLong();
        vendorId = _wObj.get(wDict.VENDOR_ID).getInteger();
        deviceId = _wObj.get(wDict.DEVICE_ID).getInteger();
        extrascan = _wObj.get(wDict.EXTRASCAN).getBoolean();
        isPnp = _wObj.get(wDict.PNP).getBoolean();
        realmId = _wObj.get(wDict.REALM_ID).getInteger();
    }

    public wObject getWObjs() {
        wObject result = new wObject();

        result.add(new wNumber(wDict.ID, id));
        result.add(new wNumber(wDict.VENDOR_ID, vendorId));
        result.add(new wNumber(wDict.DEVICE_ID, deviceId));
        // Both boolean flags are written through wNumber, the same wrapper used for the numeric
        // fields.
        result.add(new wNumber(wDict.EXTRASCAN, extrascan));
        result.add(new wNumber(wDict.PNP, isPnp));
        result.add(new wNumber(wDict.REALM_ID, realmId));

        return result;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public boolean isExtrascan() { return extrascan; }

    public boolean isPnp() {
        return isPnp;
    }

    /**
     * Returns the id read from the ID key in the constructor.
     */
    public long getId() { return id; }
}

/*
 * Holds one controller interface record, converting it from a wObject and back. The constructor
 * reads id, owner id, type, number and a comma-separated list of UPT ids into fields, and getWObjs
 * writes them out under the same wDict keys. The UPT list is joined back into a comma string, so a
 * record read and written again keeps its ids.
 */
package ru.p5277.controller.base.database;

import c5277_interfaces.enums.EInterfaceType;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class CntrInterface {
    private long id;
    private long ownerIfaceId;
    protected EInterfaceType type;
    private Integer num;
    private int uptIds[] = null;

    public CntrInterface(wObject _WObj) {
        // ID is optional: when it is absent, id stays 0 and getWObjs still writes that 0.
        if(_WObj.contains(wDict.ID))
            id = _WObj.get(wDict.ID).getLong();

        // The owner id is read as an integer and widened to long.
        ownerIfaceId = _WObj.get(wDict.OWNER_ID).getInteger();
        type = EInterfaceType.fromInt(_WObj.get(wDict.TYPE_ID).getInteger());
        num = _WObj.get(wDict.IFACE_NUM).getInteger();

        if(_WObj.contains(wDict.UPT_IDS)) {
            String tmp = _WObj.get(wDict.UPT_IDS).getString();
            // A null or blank string leaves uptIds null. Otherwise each comma part is parsed, so
            // "3,7" gives {3, 7}. Parts are not trimmed, so "3, 7" makes Integer.parseInt throw
            // NumberFormatException.
            if((null != tmp) && !tmp.trim().isEmpty()) {
                String[] parts = tmp.split(",");
                uptIds = new int[parts.length];
                for(int f = 0; f < parts.length; f++)
                    uptIds[f] = Integer.parseInt(parts[f]);
            }
        }
    }

    public wObject getWObjs() throws Exception {
        wObject result = new wObject();

        result.add(new wNumber(wDict.ID, id));
        result.add(new wNumber(wDict.OWNER_ID, ownerIfaceId));
        result.add(new wNumber(wDict.TYPE_ID, type.getId()));
        result.add(new wNumber(wDict.IFACE_NUM, num));

        StringBuilder items = new StringBuilder();
        // With no ids the UPT_IDS entry is the empty string.
        if((null != uptIds) && (0 != uptIds.length)) {
            for(int uptId: uptIds) {
                items.append(uptId);
                items.append(",");
            }

            // Drops the trailing comma left by the loop: {3, 7} builds "3,7," and becomes "3,7".
            items.deleteCharAt(items.length() - 1);
        }

        result.add(new wString(wDict.UPT_IDS, items.toString()));

        return result;
    }

    public EInterfaceType getType() {
        return type;
    }

    public Integer getNum() {
        return num;
    }

    /**
     * Returns the internal array itself, or null when no ids were read.
     */
    public int[] getUptIds() {
        return uptIds;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        // With id 5, number 2 and the type's own text T, this gives "[5]T:2". A null number drops
        // the ":2" part.
        return "[" + Long.toString(id) + "]" + type.toString() + ( (null == num) ? "" : (":" + Integer.toString(num)) );
    }
}

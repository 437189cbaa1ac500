/*
 * Holds one gateway interface record, converting it from a wObject and back. The constructor reads
 * id, gateway type id, interface type, number, direction and a comma-separated list of UPT ids.
 * getWObjs writes them out under the same keys, with the direction as text and the ids joined back
 * with commas. Unlike the other keys, ID and UPT_IDS may be absent.
 */
package ru.p5277.controller.base.database;

import c5277_interfaces.enums.EInterfaceType;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EDirection;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class GatewayInterface {
    private long id;
    private int gatewayTypeId;
    protected EInterfaceType type;
    private Integer num;
    private EDirection direction;
    private int uptIds[] = null;

    public GatewayInterface(wObject _wObj) {

        // When ID is absent, id stays 0 and is written out as 0.
        if(_wObj.contains(wDict.ID))
            id = _wObj.get(wDict.ID).getLong();

        // The OWNER_ID key holds the gateway type id here.
        gatewayTypeId = _wObj.get(wDict.OWNER_ID).getInteger();
        type = EInterfaceType.fromInt(_wObj.get(wDict.TYPE_ID).getInteger());
        num = _wObj.get(wDict.IFACE_NUM).getInteger();
        // Enum.valueOf needs the exact constant name. An unknown name throws
        // IllegalArgumentException, and a null string throws NullPointerException.
        direction = EDirection.valueOf(_wObj.get(wDict.DIRECTION).getString());

        if(_wObj.contains(wDict.UPT_IDS)) {
            String tmp = _wObj.get(wDict.UPT_IDS).getString();
            // A null or blank string leaves uptIds null. Otherwise "3,7" gives {3, 7}, and an
            // untrimmed part such as " 7" makes parseInt throw NumberFormatException.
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
        result.add(new wNumber(wDict.OWNER_ID, gatewayTypeId));
        result.add(new wNumber(wDict.TYPE_ID, type.getId()));
        result.add(new wNumber(wDict.IFACE_NUM, num));
        // The direction is written as text so that the constructor's valueOf can read it back.
        result.add(new wString(wDict.DIRECTION, direction.toString()));

        StringBuilder items = new StringBuilder();
        if((null != uptIds) && (0 != uptIds.length)) {
            for(int uptId: uptIds) {
                items.append(uptId);
                items.append(",");
            }

            // Removes the last comma, so "3,7," becomes "3,7". The empty case never reaches this
            // line.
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

    public int getGatewayTypeId() {
        return gatewayTypeId;
    }

    public EDirection getDirection() {
        return direction;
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
        // With id 5, number 2, type text T and direction text D, this gives "[5]T:2 [D]".
        return "[" + Long.toString(id) + "]" + type.toString() + ((null == num) ? "" : (":" + Integer.toString(num))) + " [" + direction.toString() + "]";
    }
}

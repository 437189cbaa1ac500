/*
 * Lists service kinds with numeric ids. fromInt maps unknown ids to UNSOPPORTED.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EServiceType implements Comparable<EServiceType>{
    TCP_IP_PNP(1),
    RADIUS(2),
    TCP_BRIDGE(3),
    /**
     * Id 0 is both a mapped value and the fallback.
     */
    UNSOPPORTED(0);

    private int id;

    private static final Map<Integer, EServiceType> ids;

    static {
        ids = new HashMap<>();
        for (EServiceType type : EServiceType.values()) {
            ids.put(type.getId(), type);
        }
    }

    EServiceType(int _id) {
        id = _id;
    }

    public int getId() { return id; }

    /**
     * For example, fromInt(7) gives UNSOPPORTED, whose getId is 0.
     */
    static public EServiceType fromInt(int _id) {
        EServiceType result = ids.get(_id);

        if(null == result) {
            result = UNSOPPORTED;
        }

        return result;
    }
}

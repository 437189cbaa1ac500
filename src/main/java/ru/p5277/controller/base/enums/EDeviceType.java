/*
 * Lists device kinds with numeric ids starting at 1. fromInt maps unknown ids to UNSUPPORTED.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EDeviceType {
    SCENARIO_LAUNCHER(1),
    BRIDGE(2),
    SCENARIO_BLOCKER(3),
    NETMON(4),
    /**
     * The fallback constant has id 65535, which is also in the map, so fromInt(65535) returns it
     * directly.
     */
    UNSUPPORTED(65535);

    private static final Map<Integer, EDeviceType> ids;

    private int id;

    static {
        ids = new HashMap<>();
        for (EDeviceType type : EDeviceType.values()) {
            ids.put(type.getId(), type);
        }
    }

    EDeviceType(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }

    /**
     * For example, fromInt(0) gives UNSUPPORTED.
     */
    static public EDeviceType fromInt(int _id) {
        EDeviceType resutl = ids.get(_id);

        if(null == resutl) {
            resutl = UNSUPPORTED;
        }

        return resutl;
    }
}

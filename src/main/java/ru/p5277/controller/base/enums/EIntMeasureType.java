/*
 * Lists internal measure kinds with ids 1 to 6. fromInt maps stored ids back through a map built
 * at class load.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EIntMeasureType {
    DEVICE_ID(1),
    SHOT_TIMESTAMP(2),
    NETWORK_STATUS(3),
    MODE(4),
    EXPIRED(5),
    AD(6);

    private static final Map<Integer, EIntMeasureType> ids;

    private final int id;

    static {
        ids = new HashMap<>();
        for (EIntMeasureType type : EIntMeasureType.values()) {
            ids.put(type.getId(), type);
        }
    }

    EIntMeasureType(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }

    /**
     * There is no fallback here, so an id outside 1..6 returns null.
     */
    static public EIntMeasureType fromInt(int _id) {
        return ids.get(_id);
    }
}

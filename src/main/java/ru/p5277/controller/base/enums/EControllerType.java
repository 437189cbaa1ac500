/*
 * Lists controller hardware and platform kinds, each with a numeric id. fromInt maps stored ids
 * back and uses RELEASED as its fallback.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EControllerType {
    RELEASED(0),
    PC(1),
    CLOUD(2),
    NANOPI_NEO(3),
    NANOPI_DUO(4),
    ORANGEPI_ZERO(5),
    ORANGEPI_PC(6),
    ORANGEPI_PC_PLUS(7),
    RASPBERRY_PI_V2(8),
    MOBILE_DEVICE(9),
    /**
     * BY_CLIENT has the highest id, 10.
     */
    BY_CLIENT(10);

    private static final Map<Integer, EControllerType> ids;

    private int id;

    static {
        ids = new HashMap<>();
        for (EControllerType type : EControllerType.values()) {
            ids.put(type.getId(), type);
        }
    }

    EControllerType(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }

    /**
     * An unknown id such as 42 gives RELEASED, so a later getId returns 0, not 42.
     */
    static public EControllerType fromInt(int _id) {
        EControllerType resutl = ids.get(_id);

        if(null == resutl) {
            resutl = RELEASED;
        }

        return resutl;
    }
}

/*
 * Lists identifier kinds with numeric ids. fromInt maps unknown ids to UNSUPPORTED instead of
 * null.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EIdType {
    ID(1),
    UID(2),
    UNSUPPORTED(-1);

    private static final Map<Integer, EIdType> ids;

    private int id;

    static {
        ids = new HashMap<>();
        for (EIdType type : EIdType.values()) {
            ids.put(type.getId(), type);
        }
    }

    EIdType(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }

    /**
     * fromInt(0) or fromInt(3) gives UNSUPPORTED, whose getId is -1.
     */
    static public EIdType fromInt(int _id) {
        EIdType resutl = ids.get(_id);

        if(null == resutl) {
            resutl = UNSUPPORTED;
        }

        return resutl;
    }
}

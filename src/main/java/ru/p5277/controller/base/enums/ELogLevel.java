/*
 * Lists log levels with ids 0 to 5. fromInt maps stored ids back and falls back to NORMAL.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum ELogLevel {
    DISABLE(0),
    ERROR(1),
    WARINIG(2),
    NORMAL(3),
    DEBUG(4),
    PANIC(5);

    private static final Map<Integer, ELogLevel> ids;

    private int id;

    static {
        ids = new HashMap<>();
        for (ELogLevel type : ELogLevel.values()) {
            ids.put(type.getId(), type);
        }
    }

    ELogLevel(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }

    /**
     * An unknown id such as 9 gives NORMAL, whose id is 3. The caller cannot tell this apart from
     * a real 3.
     */
    static public ELogLevel fromInt(int _id) {
        ELogLevel resutl = ids.get(_id);

        if(null == resutl) {
            resutl = NORMAL;
        }

        return resutl;
    }
}

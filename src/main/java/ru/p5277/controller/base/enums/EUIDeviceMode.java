package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * The modes use ids 1 to 5.
 */
public enum EUIDeviceMode {
    LOCKED(1),
    TRIGGERS(2),
    MANUAL(3),
    REMOTE(4),
    SCENARIOS(5);

    private static final Map<Integer, EUIDeviceMode> ids;

    private int id;

    static {
        ids = new HashMap<>();
        for (EUIDeviceMode type : EUIDeviceMode.values()) {
            ids.put(type.getId(), type);
        }
    }

    EUIDeviceMode(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }

    /**
     * An unknown id such as 0 gives SCENARIOS, whose id is 5.
     */
    static public EUIDeviceMode fromInt(int _id) {
        EUIDeviceMode resutl = ids.get(_id);

        if(null == resutl) {
            resutl = SCENARIOS;
        }

        return resutl;
    }
}

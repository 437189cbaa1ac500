/*
 * Lists scenario groups, whose ids 1 to 7 match the group ids carried by EScenarioType constants.
 * fromInt maps unknown ids to UNSUPPORTED.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EScenarioGroup implements Comparable<EScenarioGroup>{
    REASON(1),
    PERIOD(2),
    INFORM(3),
    CONTROL(4),
    CONDITION(5),
    EXTERNAL_FACTORS(6),
    TRIGGER(7),
    /**
     * Id 0 matches the group id of EScenarioType.UNSOPPORTED.
     */
    UNSUPPORTED(0);

    private int id;

    private static final Map<Integer, EScenarioGroup> ids;

    static {
        ids = new HashMap<>();
        for (EScenarioGroup type : EScenarioGroup.values()) {
            ids.put(type.getId(), type);
        }
    }

    EScenarioGroup(int _id) {
        id = _id;
    }

    public int getId() { return id; }

    /**
     * Any id outside 1..7 gives UNSUPPORTED. Id 0 is found in the map directly.
     */
    static public EScenarioGroup fromInt(int _id) {
        EScenarioGroup result = ids.get(_id);

        if(null == result) {
            result = UNSUPPORTED;
        }

        return result;
    }
}

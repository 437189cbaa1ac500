/*
 * Lists scenario group lifecycle states with numeric ids. fromInt maps stored ids back without a
 * fallback.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EScenarioGroupState implements Comparable<EScenarioGroupState>{
    NEW(0),
    START_REQUEST(1),
    STARTED(2),
    STOP_REQUEST(3),
    /**
     * Id 4 is not used, so fromInt(4) returns null, like any other unknown id.
     */
    STOPPED(5);

    private int id;

    private static final Map<Integer, EScenarioGroupState> ids;

    static {
        ids = new HashMap<>();
        for (EScenarioGroupState type : EScenarioGroupState.values()) {
            ids.put(type.getId(), type);
        }
    }

    EScenarioGroupState(int _id) {
        id = _id;
    }

    public int getId() { return id; }

    /**
     * Returns null for ids that have no state.
     */
    static public EScenarioGroupState fromInt(int _id) {
        return ids.get(_id);
    }
}

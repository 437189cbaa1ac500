/*
 * Lists three aggregation event modes, each with a numeric id. A map built once at class load lets
 * fromInt turn a stored id back into its constant.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EAggregationEvent implements Comparable<EAggregationEvent> {
    DISABLED(0),
    PORTS_ONLY(1),
    ALL_MEASURES(2);

    private int id;

    /**
     * This map is filled from values() in the static block and keyed by id.
     */
    private static final Map<Integer, EAggregationEvent> ids;

    static {
        ids = new HashMap<>();
        for (EAggregationEvent type : EAggregationEvent.values()) {
            ids.put(type.getId(), type);
        }
    }

    EAggregationEvent(int _id) {
        id = _id;
    }

    public int getId() { return id; }

    /**
     * Returns null for an id that has no constant, such as 3.
     */
    static public EAggregationEvent fromInt(int _id) {
        return ids.get(_id);
    }
}

/*
 * Lists aggregation periods, each with a numeric id and a period in milliseconds. Modes without a
 * fixed interval get Long.MAX_VALUE as their period. fromInt maps stored ids back through a map
 * built at class load.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EAggregationPeriod implements Comparable<EAggregationPeriod> {
    BY_LOCATION(0), // With device
    NEVER(1), // No aggregation
    WHEN_CHANGED(2),
    /**
     * The periods are computed in int and widened to long. The largest, PER_DAY at 24 * 3,600,000
     * = 86,400,000, fits in an int.
     */
    PER_MINUTE(3, 1 * 60 * 1000 ),
    PER_5_MINUTE(4, 5 * 60 * 1000 ),
    PER_10_MINUTE(5, 10 * 60 * 1000 ),
    PER_15_MINUTE(6, 15 * 60 * 1000 ),
    PER_HALF_HOUR(7, 30 * 60 * 1000 ),
    PER_HOUR(8, 60 * 60 * 1000 ),
    PER_3_HOURS(9, 3 * (60 * 60 * 1000 )),
    PER_6_HOUR(10, 6 * (60 * 60 * 1000 )),
    PER_12_HOUR(11, 12 * (60 * 60 * 1000 )),
    PER_DAY(12, 24 * (60 * 60 * 1000 ));

    private int id;
    private long period;

    private static final Map<Integer, EAggregationPeriod> ids;

    static {
        ids = new HashMap<>();
        for (EAggregationPeriod type : EAggregationPeriod.values()) {
            ids.put(type.getId(), type);
        }
    }

    /**
     * This constructor is used by BY_LOCATION, NEVER and WHEN_CHANGED, and their getPeriod returns
     * Long.MAX_VALUE.
     */
    EAggregationPeriod(int _id) {
        id = _id;
        period = Long.MAX_VALUE;
    }

    EAggregationPeriod(int _id, long _period) {
        id = _id;
        period = _period;
    }

    public int getId() { return id; }

    public long getPeriod() { return period; }

    /**
     * Returns null for an id not in 0..12.
     */
    static public EAggregationPeriod fromInt(int _id) {
        return ids.get(_id);
    }
}

/*
 * Lists analysis kinds, each with a numeric id and a short label. fromInt maps unknown ids to
 * UNSUPPORTED instead of null.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EAnalyzeType {
    VALUE(0, "V"),
    LAST_VALUE(1, "LV"),
    TIMELIFE(2, "ΔTs"),
    VALUE_DELTA(3, "ΔV"),
    SPEED(4, "S"),
    /**
     * The -1 id is also put in the map, so fromInt(-1) finds UNSUPPORTED directly.
     */
    UNSUPPORTED(-1, "!unsupported!");

    private static final Map<Integer, EAnalyzeType> ids;

    private int id;
    private String text;

    static {
        ids = new HashMap<>();
        for (EAnalyzeType type : EAnalyzeType.values()) {
            ids.put(type.getId(), type);
        }
    }

    EAnalyzeType(int _id, String _text) {
        id = _id;
        text = _text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /**
     * Looks the id up in the map and falls back to UNSUPPORTED. For example, fromInt(9) gives
     * UNSUPPORTED, and its getId is -1, not 9.
     */
    static public EAnalyzeType fromInt(int _id) {
        EAnalyzeType resutl = ids.get(_id);

        if(null == resutl) {
            resutl = UNSUPPORTED;
        }

        return resutl;
    }

    /**
     * Returns the label, for example "ΔV" for VALUE_DELTA. Use name() to get the constant name.
     */
    @Override
    public String toString() {
        return text;
    }
}

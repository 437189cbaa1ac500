/*
 * Lists condition operators, each with a numeric id and a display symbol. A map built at class
 * load backs fromInt, which falls back to UNSUPPORTED, and toString returns the symbol.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EConditionType {
    /**
     * NOP has an empty label, so its toString is "".
     */
    NOP(0, ""),
    EQUAL(1, "="),
    NOT_EQUAL(2, "≠"),
    MORE(3, ">"),
    MORE_EQUAL(4, "≥ "),
    LESS(5, "<"),
    LESS_EQUAL(6, "≤"),
    IN(7, "∈"),
    OUT(8, "∉"),
    /**
     * The label joins the time-delta mark with ">".
     */
    DELTA_TIME_MORE(9, "ΔTs>"),
    UNSUPPORTED(-1, "!не поддерживается!");

    private static final Map<Integer, EConditionType> ids;

    private int id;
    private String text;

    static {
        ids = new HashMap<>();
        for (EConditionType type : EConditionType.values()) {
            ids.put(type.getId(), type);
        }
    }

    EConditionType(int _id, String _text) {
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
     * An id missing from the map, such as 10, gives UNSUPPORTED, whose getId is -1.
     */
    static public EConditionType fromInt(int _id) {
        EConditionType resutl = ids.get(_id);

        if(null == resutl) {
            resutl = UNSUPPORTED;
        }

        return resutl;
    }

    /**
     * Returns the symbol rather than the constant name, so name() is needed for the latter.
     */
    @Override
    public String toString() {
        return text;
    }
}

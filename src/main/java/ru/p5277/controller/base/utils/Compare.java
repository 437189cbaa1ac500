/*
 * Null-tolerant comparisons for boxed numbers and strings: null sorts before any value and two
 * nulls are equal, so compare(null, 5L) is -1 and compare(null, null) is 0.
 */
package ru.p5277.controller.base.utils;

public class Compare {
    public static int compare(Long _val1, Long _val2) {
        // The XOR is true only when exactly one side is null; after it, a null first argument
        // means both are null.
        if(null == _val1 ^ null == _val2) return null == _val1 ? -1 : 1;
        return null == _val1 ? 0 : Long.compare(_val1, _val2);
    }
    public static int compare(String _val1, String _val2) {
        if(null == _val1 ^ null == _val2) return null == _val1 ? -1 : 1;
        return null == _val1 ? 0 : _val1.compareTo(_val2);
    }
    public static int compare(Double _val1, Double _val2) {
        if(null == _val1 ^ null == _val2) return null == _val1 ? -1 : 1;
        return null == _val1 ? 0 : Double.compare(_val1, _val2);
    }
    public static int compare(Integer _val1, Integer _val2) {
        if(null == _val1 ^ null == _val2) return null == _val1 ? -1 : 1;
        return null == _val1 ? 0 : Integer.compare(_val1, _val2);
    }
}

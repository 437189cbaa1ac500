/*
 * Evaluates a user arithmetic formula whose IDxx tokens name other condition items by a two-digit
 * hex mid. The text is decoded from Base64 as UTF-8, with control characters turned into spaces.
 * checkState replaces each token with the referenced item's last value string, evaluates the
 * result with javaluator's DoubleEvaluator, and compares the number with value1 and value2 under
 * the chosen condition type. lockMargin adds hysteresis: between the trigger and release edges the
 * previous result is kept. The item then registers itself in the mid map, so later formulas in the
 * same pass can reference it.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;

import com.fathzer.soft.javaluator.DoubleEvaluator;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EConditionType;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class MeasureReasonFormulaItem extends MeasureReasonItem {
    
    /**
     * The matcher is built once on text and reused, since find(pos) resets it before each search.
     */
    protected Matcher matcher;
    
    private String text;
    /**
     * The thresholds stay at 0 when their strings are empty; text that is not a number makes the
     * constructor throw NumberFormatException.
     */
    private float value1 = 0.0f;
    private float value2 = 0.0f;
    private float lockMargin = 0.0f;
    
    private DoubleEvaluator evaluator = new DoubleEvaluator();
    
    public MeasureReasonFormulaItem(c5277Instance _rootInst, wObject _wObj) throws Exception {
        super(_rootInst, _wObj);
        
        if(null != value1Str && !value1Str.isEmpty()) value1 = Float.parseFloat(value1Str);
        if(null != value2Str && !value2Str.isEmpty()) value2 = Float.parseFloat(value2Str);
        try {
            // The lock value is parsed as a whole number, so an empty value or one like "0.5"
            // leaves the margin at 0.
            lockMargin = Long.parseLong(lockValue);
        } catch(Exception _ex) {}

        text = new String(Utils.parseBase64Binary(_wObj.get(wDict.TEXT).getString()), "UTF-8")
                                .replaceAll("[\\x00-\\x1F\\x7F]", " ");     //Управляющие символы
        text = text.replaceAll("  ", " ");
        // A token is "ID" followed by exactly two hex digits, so "ID1A*2" refers to mid 26.
        matcher = Pattern.compile("ID[0-9a-fA-F][0-9a-fA-F]").matcher(text);
    }
    
    public void checkState(Map<Integer, MeasureReasonItem> _mrisByMid, StringBuilder _logSb) {
        try {
            if(rootInst.isScenariosLogging()) _logSb.append("MRFI:").append(toString()).append(",");
            
            String formula = text;
            int pos = 0;
            while(matcher.find(pos)) {
                String midStr = text.substring(matcher.start() + 2, matcher.end());
                int mid = Integer.parseInt(midStr, 16);
                MeasureReasonItem mri = _mrisByMid.get(mid);
                // A missing item or null value string jumps to the outer catch, which logs it and
                // leaves lastResult, lastValueStr and the mid map untouched.
                if(null == mri || null == mri.getLastValueStr()) throw new Exception();
                // Every occurrence is replaced: with mid 26 holding "3.5", "ID1A*2" becomes
                // "3.5*2".
                formula = formula.replaceAll("ID" + midStr, mri.getLastValueStr());
                pos = matcher.end();
            }
            if(rootInst.isScenariosLogging()) _logSb.append("MRFI,formula:").append(formula).append(",");
            
            // Starting from the previous result lets a value inside the hysteresis band keep it.
            Boolean result = lastResult;
            Float value = null;
            try {
                value =  evaluator.evaluate(formula).floatValue();
            } catch(Exception _ex) {
                if(rootInst.isScenariosLogging()) rootInst.log(ELogType.WRN, "MRFI,bad formula:" + formula);
                // An unparsable formula forces the result to false and leaves value null, so
                // lastValueStr becomes null below.
                result = false;
            }
            if(rootInst.isScenariosLogging()) _logSb.append("MRFI,formula_result:").append(value).append(",");
            
            if(null != value) {
                switch(conditionType) {
                    // NOP keeps the previous result and only refreshes lastValueStr.
                    case NOP: break;
                    case EQUAL:      result = value == value1; break;
                    case NOT_EQUAL:  result = value != value1; break;
                    // With value1 10 and margin 2, 11 gives true, 9 keeps the previous result and
                    // 8 gives false; with margin 0, anything not above 10 gives false.
                    case MORE:      if(value > value1) result = true;  if(value <= value1 - lockMargin) result = false; break;
                    case MORE_EQUAL:if(value >= value1) result = true; if(value < value1 - lockMargin) result = false; break;
                    case LESS:      if(value < value1) result = true;  if(value >= value1 + lockMargin) result = false; break;
                    case LESS_EQUAL:if(value <= value1) result = true; if(value > value1 + lockMargin) result = false; break;
                    // With 10 to 20 and margin 2, 15 gives true, 9 keeps the previous result and 7
                    // gives false.
                    case IN:        if(value >= value1 && value <= value2) result = true; if(value < value1 - lockMargin || value > value2 + lockMargin) result = false; break;
                    // With 10 to 20 and margin 2, 25 gives true and 15 gives false, while 11 keeps
                    // the previous result.
                    case OUT:       if(value < value1 || value > value2) result = true; if(value >= value1 + lockMargin && value <= value2 - lockMargin) result = false; break;
                    default:
                        rootInst.log(ELogType.ERR, toString(), "Unsupported condition type:" + conditionType.toString());
                        break;
                }

                lastValueStr = Float.toString(value);
            } else {
                lastValueStr = null;
            }

            lastResult = result;
            
            // Registering here lets formulas evaluated later in the same pass use this formula's
            // value.
            _mrisByMid.put(mid, this);
            if(rootInst.isScenariosLogging()) _logSb.append("MRFI,last_result:").append((null == lastResult) ? "null" : Boolean.toString(lastResult)).append(",");
        } catch(Exception _ex) {
            rootInst.log(ELogType.ERR, _ex);
        }
    }
    
    @Override
    public wObject getWObjs() throws Exception {
        wObject result = super.getWObjs();
        result.add(new wString(wDict.TEXT, Utils.printBase64Binary(text.getBytes("UTF-8"))));
        return result;
    }
    
    @Override
    public String toString() {
        return text 
            + " "
            + ((EConditionType.NOP == conditionType) ? "" : (conditionType.toString() + " " + value1Str
                            + ((null == value2Str || value2Str.isEmpty()) ? "" : (" - " + value2Str))
                            + ((null == lockValue) ? "" : ("[" + lockValue + "]"))
                            + ", last result:" + ((null == lastResult) ? "null" : Boolean.toString(lastResult))));
    }
}

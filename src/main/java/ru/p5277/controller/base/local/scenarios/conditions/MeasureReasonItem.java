/*
 * Base for scenario condition items. The constructor reads a mid (0 when absent), the condition
 * type, two trimmed threshold strings, a lock flag and an optional lock value from a wObject. It
 * also holds the last value, value string and result that subclasses update. getWObjs writes the
 * same settings back, and resetTrigger clears the result and value string but leaves lastValue as
 * it is.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EConditionType;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public abstract class MeasureReasonItem {
    
    protected c5277Instance rootInst;
    
    protected int mid = 0;
    protected EConditionType conditionType;
    protected String value1Str;
    protected String value2Str;
    protected boolean lock = false;
    protected String lockValue = "";
    
    protected Object lastValue = null;
    protected String lastValueStr = "";
    /**
     * Null means not evaluated yet; it is reset to null by resetTrigger.
     */
    protected Boolean lastResult = null;
    
    public MeasureReasonItem(c5277Instance _rootInst, wObject _wObj) throws Exception {
        rootInst = _rootInst;
        
        if(_wObj.contains(wDict.MID)) mid = _wObj.get(wDict.MID).getInteger();
        conditionType = EConditionType.fromInt(_wObj.get(wDict.CONDITION_TYPE_ID).getInteger());
        value1Str = _wObj.get(wDict.VALUE1).getString().trim();
        value2Str = _wObj.get(wDict.VALUE2).getString().trim();
        lock = _wObj.get(wDict.LOCK).getBoolean();
        if(_wObj.contains(wDict.LOCK_VALUE)) lockValue = _wObj.get(wDict.LOCK_VALUE).getString().trim();
    }
    
    public int getMid() {
        return mid;
    }
    
    public EConditionType getConditionType() {
        return conditionType;
    }
    
    public Boolean getLastResult() {
        return lastResult;
    }
    
    public Object getLastValue() {
        return lastValue;
    }
    
    public String getLastValueStr() {
        return lastValueStr;
    }
    
    public wObject getWObjs() throws Exception {
        wObject result = new wObject();
        result.add(new wNumber(wDict.MID, mid));
        result.add(new wNumber(wDict.CONDITION_TYPE_ID, conditionType.getId()));
        result.add(new wString(wDict.VALUE1, value1Str));
        result.add(new wString(wDict.VALUE2, value2Str));
        result.add(new wNumber(wDict.LOCK, lock));
        result.add(new wString(wDict.LOCK_VALUE, lockValue));
        return result;
    }
    
    public void resetTrigger() {
        lastResult = null;
        lastValueStr = "";
    }
}

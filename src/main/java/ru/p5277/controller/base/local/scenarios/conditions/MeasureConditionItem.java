/*
 * Checks one kind of sensor reading against a configured condition and remembers the outcome per
 * reading timestamp. The constructor splits the full measure type id into a 24-bit type and an
 * 8-bit subtype, while the threshold strings value1Str, value2Str and lockValue are inherited
 * state. Each checkState overload handles one value kind (boolean, bytes, float or long) and
 * recomputes only when the timestamp differs from lastTimestamp. For the ordering and range
 * conditions, lockValue forms a hysteresis band: crossing the threshold sets the result, only
 * moving past the threshold by the band clears it, and values in between keep the previous result.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EAnalyzeType;
import ru.p5277.controller.base.enums.EConditionType;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * Единичное условие проверки показаний заданного типа.
 */
public class MeasureConditionItem extends MeasureReasonItem
{
    /**
     * При распознавании сработки, будет учитываться именно это значение.
     */
    private EAnalyzeType analyzeType = EAnalyzeType.VALUE;

    /**
     * Тип показаний по которым проверяется условие.
     */
    private EMeasureType measureType;
    /**
     * Номер подчиненного устройства/порта/пина (старшие 8 бит полного идентификатора типа показаний).
     */
    private int subtypeId = 0;
    /**
     * Timestamp of the last reading evaluated. A call with the same timestamp returns the stored
     * result without recomputing, so one reading is judged only once.
     */
    private long lastTimestamp = 0L;
    /**
     * Returned as the result when the condition type is NOP.
     */
    private boolean andOp;
    public MeasureConditionItem(c5277Instance _rootInst, boolean _andOp, wObject _wObj) throws Exception
    {
        super(_rootInst, _wObj);
        if(_wObj.contains(wDict.ANALYZE_TYPE_ID))
        {
            analyzeType = EAnalyzeType.fromInt(_wObj.get(wDict.ANALYZE_TYPE_ID).getInteger());
        }
        // The low 24 bits select the measure type and the top 8 bits the subtype; for example
        // 0x03000010 gives type id 0x10 and subtype 3. The shift is signed, so an id with its top
        // bit set yields a negative subtype.
        int fullMeasureTypeId = _wObj.get(wDict.MEASURE_TYPE_ID).getInteger();
        measureType = EMeasureType.fromInt(fullMeasureTypeId & 0x00FFFFFF);
        subtypeId = fullMeasureTypeId >> 24;
        andOp = _andOp;
        // Starts false, so a call that does not recompute before any reading has been judged
        // returns false.
        lastResult = false;
    }

    public EAnalyzeType getAnalyzeType()
    {
        return analyzeType;
    }

    public EMeasureType getMeasureType()
    {
        return measureType;
    }
    
    public boolean checkState(long _timestamp, boolean _value)
    {
        boolean result = lastResult;
        boolean value = false;
        if(lastTimestamp != _timestamp)
        {
            lastValue = _value;
            if(EConditionType.EQUAL == conditionType)
            {
                // The expected value comes from value1Str: true for true, 1, y or yes (letters in
                // any case), false for anything else; NOT_EQUAL inverts it. The reading matches
                // when it equals this expected value. So with value1Str yes, EQUAL holds for a
                // true reading and NOT_EQUAL for a false one.
                value = value1Str.equalsIgnoreCase("true") || value1Str.equals("1") || value1Str.equalsIgnoreCase("y") || value1Str.equalsIgnoreCase("yes");
                if(lock && !(value1Str.equalsIgnoreCase("true") || value1Str.equals("1") || value1Str.equalsIgnoreCase("y") || value1Str.equalsIgnoreCase("yes")))
                {
                    value = false;
                }
            }
            else
            if(EConditionType.NOT_EQUAL == conditionType)
            {
                value = !(value1Str.equalsIgnoreCase("true") || value1Str.equals("1") || value1Str.equalsIgnoreCase("y") || value1Str.equalsIgnoreCase("yes"));
                if(lock && (value1Str.equalsIgnoreCase("true") || value1Str.equals("1") || value1Str.equalsIgnoreCase("y") || value1Str.equalsIgnoreCase("yes")))
                {
                    value = false;
                }
            }
            // NOP gives the neutral andOp value, as in the other overloads.
            result = EConditionType.NOP == conditionType ? andOp : _value == value;
            lastValueStr = Boolean.toString(value);
            lastTimestamp = _timestamp;
            lastResult = result;
        }
        return result;
    }

    public boolean checkState(long _timestamp, byte[] _value)
    {
        boolean result = lastResult;
        byte[] value = null;
        if(lastTimestamp != _timestamp)
        {
            lastValue = _value;
            // value1Str is parsed as hex into the expected bytes, and EQUAL needs the reading to
            // have the same length and content. Only NOP and EQUAL record the check. For other
            // types lastValue is set, but the timestamp, text and result stay as they were, and
            // the previous result is returned.
            value = Utils.parseHexBinary(value1Str);
            if(EConditionType.NOP == conditionType)
            {//Анализ переданного типа значения
                result = andOp;
                lastValueStr = Utils.printHexBinary(value);
                lastTimestamp = _timestamp;
                lastResult = result;
            }
            else
            if(EConditionType.EQUAL == conditionType)
            {//Сравнение с value1
                result = Arrays.equals(_value, value);
                lastValueStr = Utils.printHexBinary(value);
                lastTimestamp = _timestamp;
                lastResult = result;
            }
        }
        return result;
    }

    public boolean checkState(long _timestamp, float _value)
    {
        boolean result = lastResult;
        if(lastTimestamp != _timestamp)
        {
            // An empty or unparsable value1Str, value2Str or lockValue counts as 0, so a missing
            // lockValue means no hysteresis band.
            float localValue1 = 0;
            if(!value1Str.isEmpty())
            {
                try
                {
                    localValue1 = Float.parseFloat(value1Str);
                } catch(Exception ex)
                {
                }
            }
            float localValue2 = 0;
            if(!value2Str.isEmpty())
            {
                try
                {
                    localValue2 = Float.parseFloat(value2Str);
                } catch(Exception ex)
                {
                }
            }
            float localLockValue = 0;
            if(!lockValue.isEmpty())
            {
                try
                {
                    localLockValue = Float.parseFloat(lockValue);
                } catch(Exception ex)
                {
                }
            }
            //Проверка в соответствии с типом условия
            switch(conditionType)
            {
                case NOP:
                    {
                        result = andOp;
                        break;
                    }
                case EQUAL:
                    {
                        // EQUAL and NOT_EQUAL compare floats exactly, with no band.
                        result = _value == localValue1;
                        break;
                    }
                case NOT_EQUAL:
                    {
                        result = _value != localValue1;
                        break;
                    }
                case MORE:
                    {
                        // Example with value1Str 30 and lockValue 2: 31 sets true, 29 lies in the
                        // band and keeps the previous result, and 28 or lower sets false. With
                        // lockValue 0 this is a plain comparison.
                        if(_value > localValue1)
                        {
                            result = true;
                        }
                        if(_value <= localValue1 - localLockValue)
                        {
                            result = false;
                        }
                        break;
                    }
                case MORE_EQUAL:
                    {
                        // Like MORE, but the threshold itself sets true and the clearing point
                        // stays in the band. With 30 and 2, 30 sets true and only values below 28
                        // clear.
                        if(_value >= localValue1)
                        {
                            result = true;
                        }
                        if(_value < localValue1 - localLockValue)
                        {
                            result = false;
                        }
                        break;
                    }
                case LESS:
                    {
                        // Mirror of MORE. With 30 and 2, 29 sets true, 30 and 31 keep the previous
                        // result, and 32 or higher clears.
                        if(_value < localValue1)
                        {
                            result = true;
                        }
                        if(_value >= localValue1 + localLockValue)
                        {
                            result = false;
                        }
                        break;
                    }
                case LESS_EQUAL:
                    {
                        if(_value <= localValue1)
                        {
                            result = true;
                        }
                        if(_value > localValue1 + localLockValue)
                        {
                            result = false;
                        }
                        break;
                    }
                case IN:
                    {
                        // True inside the closed range value1..value2, and cleared only beyond the
                        // range widened by lockValue on each side. With 10, 20 and 1: 15 sets
                        // true, 9.5 keeps the previous result, and 8.9 clears.
                        if(_value >= localValue1 && _value <= localValue2)
                        {
                            result = true;
                        }
                        if(_value < localValue1 - localLockValue || _value > localValue2 + localLockValue)
                        {
                            result = false;
                        }
                        break;
                    }
                case OUT:
                    {
                        // True outside value1..value2, and cleared only inside the range narrowed
                        // by lockValue. With 10, 20 and 1: 25 sets true, 10.5 keeps the previous
                        // result, and 15 clears.
                        if(_value < localValue1 || _value > localValue2)
                        {
                            result = true;
                        }
                        if(_value >= localValue1 + localLockValue && _value <= localValue2 - localLockValue)
                        {
                            result = false;
                        }
                        break;
                    }
                default:
                    {
                        // An unsupported type keeps the previous result. The reading and timestamp
                        // are still recorded, so the error is logged once per new timestamp.
                        rootInst.log(ELogType.ERR, toString(), "Unsupported condition type:" + conditionType.toString());
                    }
            }
            lastValue = _value;
            // The text form is rounded half-up to two decimals. For example, 21.456 becomes
            // "21.46", while the comparisons above use the unrounded value. NaN and infinities,
            // which BigDecimal cannot hold, keep Float's text.
            if(Float.isFinite(_value))
            {
                BigDecimal bd = new BigDecimal(_value).setScale(2, RoundingMode.HALF_UP);
                lastValueStr = bd.toPlainString();
            }
            else lastValueStr = Float.toString(_value);
            lastResult = result;
            lastTimestamp = _timestamp;
        }
        return result;
    }

    public long checkState(long _timestamp, long _value)
    {
        boolean result = lastResult;
        if(lastTimestamp != _timestamp)
        {
            // Same parsing and rules as the float overload, using whole numbers. A fractional
            // value1Str fails Long.parseLong and counts as 0.
            long localValue1 = 0;
            if(!value1Str.isEmpty())
            {
                try
                {
                    localValue1 = Long.parseLong(value1Str);
                } catch(Exception ex)
                {
                }
            }
            long localValue2 = 0;
            if(!value2Str.isEmpty())
            {
                try
                {
                    localValue2 = Long.parseLong(value2Str);
                } catch(Exception ex)
                {
                }
            }
            long localLockValue = 0;
            if(!lockValue.isEmpty())
            {
                try
                {
                    localLockValue = Long.parseLong(lockValue);
                } catch(Exception ex)
                {
                }
            }
            switch(conditionType)
            {
                case NOP:
                    {
                        result = andOp;
                        break;
                    }
                case EQUAL:
                    {
                        result = _value == localValue1;
                        break;
                    }
                case NOT_EQUAL:
                    {
                        result = _value != localValue1;
                        break;
                    }
                case MORE:
                    {
                        if(_value > localValue1)
                        {
                            result = true;
                        }
                        if(_value <= localValue1 - localLockValue)
                        {
                            result = false;
                        }
                        break;
                    }
                case MORE_EQUAL:
                    {
                        if(_value >= localValue1)
                        {
                            result = true;
                        }
                        if(_value < localValue1 - localLockValue)
                        {
                            result = false;
                        }
                        break;
                    }
                case LESS:
                    {
                        if(_value < localValue1)
                        {
                            result = true;
                        }
                        if(_value >= localValue1 + localLockValue)
                        {
                            result = false;
                        }
                        break;
                    }
                case LESS_EQUAL:
                    {
                        if(_value <= localValue1)
                        {
                            result = true;
                        }
                        if(_value > localValue1 + localLockValue)
                        {
                            result = false;
                        }
                        break;
                    }
                case IN:
                    {
                        if(_value >= localValue1 && _value <= localValue2)
                        {
                            result = true;
                        }
                        if(_value < localValue1 - localLockValue || _value > localValue2 + localLockValue)
                        {
                            result = false;
                        }
                        break;
                    }
                case OUT:
                    {
                        if(_value < localValue1 || _value > localValue2)
                        {
                            result = true;
                        }
                        if(_value >= localValue1 + localLockValue && _value <= localValue2 - localLockValue)
                        {
                            result = false;
                        }
                        break;
                    }
                case DELTA_TIME_MORE:
                    {
                        // The reading is taken as a point in time: the elapsed value is (current
                        // time - reading) / 1000, truncated, and is then tested like MORE.
                        // Example: current time 100000, reading 40000 and value1Str 30 give 60,
                        // which sets true. lastValue and lastValueStr keep this elapsed figure,
                        // not the reading.
                        _value = (rootInst.getCurrentTime() - _value) / 1000L;
                        if(_value > localValue1)
                        {
                            result = true;
                        }
                        if(_value <= localValue1 - localLockValue)
                        {
                            result = false;
                        }
                        break;
                    }
                default:
                    {
                        rootInst.log(ELogType.ERR, toString(), "Unsupported condition type:" + conditionType.toString());
                    }
            }
            lastValue = _value;
            lastValueStr = Long.toString(_value);
            lastResult = result;
            lastTimestamp = _timestamp;
        }
        return _value;
    }

    public int getSubtypeId()
    {
        return subtypeId;
    }

    public long getLastTimestamp()
    {
        return lastTimestamp;
    }

    @Override
    public wObject getWObjs() throws Exception
    {
        wObject result = super.getWObjs();
        // The combined id is rebuilt as the subtype shifted into the top 8 bits plus the type id,
        // reversing the split done in the constructor.
        result.add(new wNumber(wDict.MEASURE_TYPE_ID, (subtypeId << 24) + measureType.getId()));
        return result;
    }

    public int getFullMeasureTypeId()
    {
        // Same combination as getWObjs: subtype 3 and type id 0x10 give 0x03000010.
        return (subtypeId << 24) + measureType.getId();
    }

    @Override
    public void resetTrigger()
    {
        super.resetTrigger();
        // After the inherited reset, the result returns to false, as in the constructor.
        lastResult = false;
    }
    
    @Override
    public String toString()
    {
        // Lists the type, then the bracketed subtype when it is not 0, then the condition. Unless
        // the condition is NOP, the values follow as value1 - value2, with lockValue in brackets
        // when it is not null. The text ends with the last result.
        return measureType.toString() + (0 == subtypeId ? "" : "[" + Integer.toString(subtypeId) + "]") + " " +
               conditionType.toString() + (EConditionType.NOP == conditionType ? "" : " " +
               value1Str + (null == value2Str || value2Str.isEmpty() ? "" : " - " + value2Str) + (null == lockValue ? "" : "[" + lockValue + "]")) +
               ", last result:" + Boolean.toString(lastResult);
    }
}

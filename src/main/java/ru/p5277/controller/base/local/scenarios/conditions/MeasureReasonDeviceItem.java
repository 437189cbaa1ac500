/*
 * Holds one device's group of measure conditions inside a scenario and joins their outcomes with
 * AND or OR. The constructor builds the condition items from a wObject; a device with no ID gets
 * none. isInquiring asks the project's device whether it is polling and caches its datashot.
 * checkState takes the device's latest readings from a map keyed by device ID and feeds each
 * condition its matching reading or a value derived from it. It stores the joined outcome in
 * lastResult and registers each evaluated condition by its mid, so formula items can use that
 * condition's value. resetTrigger clears this state and each condition's state.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.EMeasureType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.enums.EAnalyzeType;
import ru.p5277.controller.base.enums.EConditionType;
import ru.p5277.controller.base.enums.EScenarioType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Scenario;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class MeasureReasonDeviceItem {
    
    protected c5277Instance rootInst;
    
    protected Scenario scenario;
    
    protected Long deviceId;
    
    /**
     * Conditions are evaluated in this order, so when two share a mid the later one wins in the
     * mid map.
     */
    protected LinkedList<MeasureConditionItem> mcis = new LinkedList<>();
    
    /**
     * This holds the datashot timestamp seen by the previous checkState; a different one marks the
     * readings as new.
     */
    protected long lastDatashotTimestamp = 0;
    /**
     * This is the time of the last evaluation, taken from the event timestamp when the readings
     * carry one; getExecTimestamp returns it.
     */
    protected long lastTimestamp = 0;
    /**
     * This stays null until checkState first evaluates the conditions, and becomes null again
     * after resetTrigger.
     */
    protected Boolean lastResult = null;
    
    /**
     * This is set when any condition is DELTA_TIME_MORE or TIMELIFE, because their outcome changes
     * as time passes even without new readings.
     */
    protected boolean checkingEverytime = false;
    
    /**
     * When true the conditions are joined with AND, otherwise with OR.
     */
    private boolean andOp;
    
    /**
     * isInquiring sets this and resetTrigger clears it.
     */
    private Datashot datashot = null;
    
    public MeasureReasonDeviceItem(c5277Instance _rootInst, Scenario _scenario, wObject _wObj, boolean _andOp) throws Exception {
        rootInst = _rootInst;
        scenario = _scenario;
        andOp = _andOp;
        
        // With a null ID no items are parsed, and isInquiring and checkState both return false.
        deviceId = _wObj.get(wDict.ID).getLong();
        if(null != deviceId) {
            if(_wObj.contains(wDict.ITEMS)) {
                for(wObject wItem : _wObj.get(wDict.ITEMS).getItems()) {
                    MeasureConditionItem mci = new MeasureConditionItem(_rootInst, _andOp, wItem);
                    if(EConditionType.DELTA_TIME_MORE == mci.getConditionType() || EAnalyzeType.TIMELIFE == mci.getAnalyzeType()) checkingEverytime = true;
                    mcis.add(mci);
                }
            }
        }
    }
    
    public boolean isInquiring() {
        // The device is looked up again on every call, so a device removed from the project simply
        // reads as not inquiring.
        Device device = (null == deviceId) ? null : rootInst.getConfig().getProject().getDevice(deviceId);
        if(null == device) return false;
        
        // The datashot is cached even when the device then reports that it is not inquiring.
        datashot = device.getDatashot();
        return device.isInquiring();
    }
    
    //Проверяет условия устройства, возвращает true при новых данных или постоянной проверке
    public boolean checkState(long _execTimestamp, EScenarioType _scenarioType, HashMap<Long, DeviceMeasures> _dms, StringBuilder _logSb, AtomicBoolean _evTimestampChanged, Map<Integer, MeasureReasonItem> _mrisByMid) {
        DeviceMeasures deviceMeasures = (null == deviceId) ? null : _dms.get(deviceId);
        Map<Integer, Object> measures = (null == deviceMeasures) ? null : deviceMeasures.getMeasures();
        // With no readings for this device, lastResult and the timestamps keep their previous
        // values.
        if(null == measures) return false;
        
        Long datashotTimestamp = _dms.get(deviceId).getTimestamp();
        // A missing or zero datashot timestamp is treated as having no data yet.
        if(null == datashotTimestamp || 0 == datashotTimestamp) return false;
        boolean result = false;
        long timestamp = _execTimestamp;
        // For example, if the previous and current datashot timestamps are both 5000, changed is
        // false unless checkingEverytime is set.
        boolean changed = checkingEverytime || lastDatashotTimestamp != datashotTimestamp;
        
        lastDatashotTimestamp = datashotTimestamp;
        
        Object eventTimestamp = measures.get(EMeasureType.EVENT_TIMESTAMP.getId());
        if(null != eventTimestamp) {
            // The event time replaces the execution time for the recorded timestamp, and the
            // caller's flag reports whether it differs from the previous one.
            timestamp = (long) eventTimestamp;
            _evTimestampChanged.set(timestamp != lastTimestamp);
            if(rootInst.isScenariosLogging()) _logSb.append("MRI")
                .append(andOp?"[AND]":"[OR]")
                .append(", ev.timestamp:")
                .append(Long.toString(timestamp))
                .append(", dev.id:")
                .append(deviceId)
                .append(",");
        } else {
            if(rootInst.isScenariosLogging()) _logSb.append("MRI")
                .append(andOp?"[AND]":"[OR]")
                .append(", timestamp:")
                .append(Long.toString(timestamp))
                .append(", devi.id:")
                .append(deviceId)
                .append(",");
        }
        
        // Seeding with andOp makes AND start from true and OR start from false, so an empty list
        // yields true for AND and false for OR.
        result = andOp;
        for(MeasureConditionItem mci : mcis) {
            // UNSUPPORTED items are neither folded into the result nor registered by mid.
            if(EConditionType.UNSUPPORTED == mci.getConditionType()) continue;
            
            // The subtype goes in the top byte above the measure type ID, so subtype 2 with type
            // ID 5 gives the key 0x02000005.
            Object value = measures.get(mci.getSubtypeId() << 24 | mci.getMeasureType().getId());
            if(null != value) {
                if(    EAnalyzeType.VALUE == mci.getAnalyzeType()
                    || EAnalyzeType.LAST_VALUE == mci.getAnalyzeType()
                    || EAnalyzeType.VALUE_DELTA == mci.getAnalyzeType()) {
                    // Port and data-packet readings are checked against the event-adjusted
                    // timestamp, while the typed branches below use the execution time.
                    if(EMeasureType.CNTR_PORT == mci.getMeasureType()) {
                        mci.checkState(timestamp, (boolean) value);
                    }else 
                    if(EMeasureType.DATAPACKET == mci.getMeasureType()) {
                        mci.checkState(timestamp, Utils.parseHexBinary((String) value));
                    } else {
                        if(rootInst.isScenariosLogging()) _logSb.append("MCI, checking by var_type:" + mci.getMeasureType().getVarType() + ",");
                        // Each cast assumes the stored reading matches the measure's var type; a
                        // mismatch throws ClassCastException out of checkState.
                        switch(mci.getMeasureType().getVarType()) {
                            case DOUBLE:
                                switch(mci.getAnalyzeType()) {
                                    case VALUE: mci.checkState(_execTimestamp, ((Double) value).floatValue()); break;
                                    // LAST_VALUE checks the item's own previous value instead of
                                    // the new reading. VALUE_DELTA checks the new reading minus
                                    // the previous one, for example 12.5 - 10.0 = 2.5. Both need
                                    // the item to hold a previous value of the same type.
                                    case LAST_VALUE: mci.checkState(_execTimestamp, ((Double)mci.getLastValue()).floatValue()); break;
                                    case VALUE_DELTA: mci.checkState(_execTimestamp, ((Double)value).floatValue() - ((Double)mci.getLastValue()).floatValue()); break;
                                }
                                break;
                            case FLOAT:
                                switch(mci.getAnalyzeType()) {
                                    case VALUE: mci.checkState(_execTimestamp, ((Float) value).floatValue()); break;
                                    case LAST_VALUE: mci.checkState(_execTimestamp, ((Float)mci.getLastValue()).floatValue()); break;
                                    case VALUE_DELTA: mci.checkState(_execTimestamp, ((Float)value).floatValue() - ((Float)mci.getLastValue()).floatValue()); break;
                                }
                                break;
                            case BOOLEAN:
                                switch(mci.getAnalyzeType()) {
                                    case VALUE: mci.checkState(_execTimestamp, ((Boolean)value).booleanValue()); break;
                                    case LAST_VALUE: mci.checkState(_execTimestamp, ((Boolean)mci.getLastValue()).booleanValue()); break;
                                }
                                break;
                            case INTEGER:
                                switch(mci.getAnalyzeType()) {
                                    case VALUE: mci.checkState(_execTimestamp, ((Integer)value).longValue()); break;
                                    case LAST_VALUE: mci.checkState(_execTimestamp, ((Integer)mci.getLastValue()).longValue()); break;
                                    case VALUE_DELTA: mci.checkState(_execTimestamp, ((Integer)value).longValue() - ((Integer)mci.getLastValue()).longValue()); break;
                                }
                                break;
                            case LONG:
                            case TIMESTAMP:
                                // LONG and TIMESTAMP readings are passed as they are, whatever the
                                // analyze type.
                                value = mci.checkState(_execTimestamp, ((Long)value).longValue());
                                break;
                            case HEXBYTES:
                                switch(mci.getAnalyzeType()) {
                                    case VALUE: mci.checkState(_execTimestamp, Utils.parseHexBinary((String)value)); break;
                                    case LAST_VALUE: mci.checkState(_execTimestamp, Utils.parseHexBinary((String)mci.getLastValue())); break;
                                }
                                break;
                            default:
                                // This throw leaves checkState, so the remaining items are skipped
                                // and lastResult is not updated.
                                throw new UnsupportedOperationException("Invalid var type:" + mci.getMeasureType().getVarType().toString() + " for " + mci.getMeasureType().toString());
                        }
                    }
                } else 
                if(EAnalyzeType.TIMELIFE == mci.getAnalyzeType()) {
                    // The datashot's age is divided by 1000, so an execution time of 125000 and a
                    // datashot time of 5000 give 120.
                    mci.checkState(_execTimestamp, (_execTimestamp - datashotTimestamp)/1000);
                } else 
                if(EAnalyzeType.SPEED == mci.getAnalyzeType()) {
                }
            }
            if(rootInst.isScenariosLogging()) _logSb.append("MCI, ")
                .append(mci.toString())
                .append(" (COMPARED WITH CURRENT VALUE: '")
                .append((null == value) ? "-null-" : value.toString())
                .append("'),");

            if(rootInst.isScenariosLogging()) _logSb.append("LAST_VALUE_STR:" + mci.getLastValueStr())
                        .append(",");

            // Items left unevaluated (no reading, or an analyze type not handled above) still count
            // their previous result, which MeasureConditionItem starts at false.
            if(andOp) result &= mci.getLastResult();
            else result |= mci.getLastResult();

            // Registering by mid lets MeasureReasonFormulaItem substitute this item's last value
            // string into formulas.
            _mrisByMid.put(mci.getMid(), mci);
        }

        // lastResult is stored on every pass, even when the return value says nothing changed.
        lastResult = result;
        lastTimestamp = timestamp;
        // The return value reports new data or time-driven checking, not the outcome; callers read
        // that from getLastResult.
        return changed;
    }
    
    public long getExecTimestamp() {
        return lastTimestamp;
    }
        
    public Boolean getLastResult() {
        return lastResult;
    }
    
    public Long getDeviceId() {
        return deviceId;
    }
    
    public LinkedList<MeasureConditionItem> getMcis() {
        return mcis;
    }
    
    public boolean getCheckingEverytime() {
        return checkingEverytime;
    }
    
    /**
     * Only conditions whose last timestamp equals the given time are included, meaning those
     * evaluated in that pass.
     */
    public wObject getWObjs(long _execTimestamp) throws Exception {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, deviceId));
        
        wArray wConditions = new wArray(wDict.CONDITIONS);
        for(MeasureConditionItem mci : mcis) {
            if(mci.getLastTimestamp() == _execTimestamp) wConditions.add(mci.getWObjs());
        }
        result.add(wConditions);
        return result;
    }

    /**
     * Zeroing lastDatashotTimestamp makes the next checkState with data count as changed.
     */
    public void resetTrigger() {
        lastResult = null;
        lastTimestamp = 0;
        lastDatashotTimestamp = 0;
        datashot = null;
        if(null != mcis) {
            for(MeasureConditionItem mci : mcis) {
                mci.resetTrigger();
            }
        }
    }
    
    @Override
    public String toString() {
        return "dev.id:" + deviceId + ", mcis size:" + Integer.toString(mcis.size());
    }
}

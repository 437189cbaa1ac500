/*
 * Evaluates a scenario condition built from sensor readings, combining per-device items and
 * formula items with AND or OR according to the scenario type. The constructor decodes a Base64
 * wObject into those items plus the init and event flags. checkState first evaluates the device
 * items, recomputes the formulas only when needed, combines all known results, and then adopts or
 * holds back the combined value depending on the reason for the check, the two flags and the
 * remembered lastResult. reset clears that memory, and getWObjs, getDevices and text_update expose
 * the device items' state.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.enums.EConditionType;
import ru.p5277.controller.base.enums.EScenarioType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.reasons.MeasuresUpdateReason;
import ru.p5277.controller.base.local.scenarios.reasons.SRReason;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wObject;

/**
 * Обработка условий по показаниям сенсоров
 */
public class MeasureCondition extends SRCondition
{
    private Scenario scenario;
    /**
     * Each device item reports its own lastResult, which may be null until that item has been
     * computed.
     */
    private LinkedList<MeasureReasonDeviceItem> mrdis = new LinkedList<>();
    private LinkedList<MeasureReasonFormulaItem> mrfis = new LinkedList<>();
    private EScenarioType type;
    /**
     * Null until the first result is stored and again after reset; checkState treats null as
     * "first computation".
     */
    private Boolean lastResult = null;
    /**
     * Если установлено в false, то первый пересчет по обновлению показаний только взводит триггер
     */
    private boolean init = false;
    /**
     * Если установлено в true, то результат выставляется как событие,
     * когда изменилась метка времени события у показаний
     */
    private boolean event = false;

    public MeasureCondition(c5277Instance _rootInst, Scenario _scenario, ScenarioParam _param)
    {
        super(_rootInst, _param);
        scenario = _scenario;
        type = _param.getType();
        try
        {
            // The parameter value is Base64 text holding one serialized wObject. It is read from
            // an in-memory stream, and the link is closed before any key is looked up. Every key
            // is optional, so a missing INIT or EVENT keeps the default false.
            IOSWLink wLink = new IOSWLink(new ByteArrayInputStream(Utils.parseBase64Binary(_param.getValue())), null);
            wObject wObjs = wObject.parse(wLink);
            wLink.close();
            if(wObjs.contains(wDict.INIT))
            {
                init = wObjs.get(wDict.INIT).getBoolean();
            }
            if(wObjs.contains(wDict.EVENT))
            {
                event = wObjs.get(wDict.EVENT).getBoolean();
            }
            if(wObjs.contains(wDict.DEVICES))
            {
                for(wObject wdevice : wObjs.get(wDict.DEVICES).getItems())
                {
                    // The flag passed to the item is true for AND scenarios and false for OR ones;
                    // any other scenario type adds no device items.
                    if(EScenarioType.MEASURES_CONDITION_AND == type)
                    {
                        mrdis.add(new MeasureReasonDeviceItem(_rootInst, _scenario, wdevice, true));
                    }
                    else
                    if(EScenarioType.MEASURES_CONDITION_OR == type)
                    {
                        mrdis.add(new MeasureReasonDeviceItem(_rootInst, _scenario, wdevice, false));
                    }
                }
            }
            if(wObjs.contains(wDict.FORMULAS))
            {
                for(wObject wFormula : wObjs.get(wDict.FORMULAS).getItems())
                {
                    mrfis.add(new MeasureReasonFormulaItem(_rootInst, wFormula));
                }
            }
        } catch(Exception ex)
        {
            // A decoding or construction failure is only printed. The object is still created,
            // holding whatever items were added before the failure, possibly none.
            ex.printStackTrace();
        }
    }

    public boolean validate(ScenarioParam _param)
    {
        boolean valid = true;
        return valid;
    }

    /**
     * Проверка состояния условия
     * @param _execTimestamp
     * @param _dms - показания датчиков (для автоматически вызываемых дочерних)
     * @param _reason
     * @param _isEvent
     * @param _mrisByMid - все условия (п.1 + п.2) для ваычисления формул
     * @param _logSb
     * @return 
     */
    public boolean checkState(long _execTimestamp, HashMap<Long, DeviceMeasures> _dms, SRReason _reason, AtomicBoolean _isEvent, Map<Integer, MeasureReasonItem> _mrisByMid, StringBuilder _logSb)
    {
        // Starts from the stored result, or false before the first one, so early returns and an
        // exception give back the previously adopted value.
        boolean result = null == lastResult ?  false : lastResult;
        try
        {
            AtomicBoolean evTimestampChanged = new AtomicBoolean(false);
            boolean changed = false;
            //Сначала проверяем показания датчиков
            for(MeasureReasonDeviceItem mrdi : mrdis)
            {
                // The non-short-circuit |= still calls every item after one reports a change, so
                // each item updates its own state on every check.
                changed |= mrdi.checkState(_execTimestamp, type, _dms, _logSb, evTimestampChanged, _mrisByMid);
            }
            //Если нужно, проверяем формулы
            if(changed || !(_reason instanceof MeasuresUpdateReason))
            {
                for(MeasureReasonFormulaItem mrfi : mrfis)
                {
                    // Formulas read the results of all items through _mrisByMid, so they run after
                    // the device items, and only when a device item changed or the check was not
                    // triggered by a measures update.
                    mrfi.checkState(_mrisByMid, _logSb);
                }
            }
            //Вычисляем результат
            boolean localResult = EScenarioType.MEASURES_CONDITION_OR != type;
            // AND starts from true and OR from false. nullOnly stays true while no item has a
            // known result. Under AND, an item without a result sets it back to true and stops the
            // loop. Example: AND with results true, null ends with nullOnly true; OR with null,
            // false, true skips the null and stops at true with localResult true.
            boolean nullOnly = true;
            for(MeasureReasonDeviceItem mrdi : mrdis)
            {
                //Сразу выходим, если результат вычислен
                if(EScenarioType.MEASURES_CONDITION_OR == type)
                {
                    if(null != mrdi.getLastResult())
                    {
                        nullOnly = false;
                        localResult |= mrdi.getLastResult();
                        if(localResult)
                        {
                            break;
                        }
                    }
                }
                else
                {
                    if(null != mrdi.getLastResult())
                    {
                        nullOnly = false;
                        localResult &= mrdi.getLastResult();
                        if(!localResult)
                        {
                            break;
                        }
                    }
                    else
                    {
                        nullOnly = true;
                        break;
                    }
                }
            }
            //Формулы
            for(MeasureReasonFormulaItem mrfi : mrfis)
            {
                // Formulas still at NOP or UNSUPPORTED neither vote nor clear nullOnly. This loop
                // runs even when the device loop stopped early and folds into the same
                // localResult. Under AND, a formula without a result sets nullOnly back to true,
                // even when every device had one.
                if(EConditionType.NOP == mrfi.getConditionType() || EConditionType.UNSUPPORTED == mrfi.getConditionType())
                {//Не успели вычислить или ошибка в условии
                    continue;
                }
                //Сразу выходим, если результат вычислен
                if(EScenarioType.MEASURES_CONDITION_OR == type)
                {
                    if(null != mrfi.getLastResult())
                    {
                        nullOnly = false;
                        localResult |= mrfi.getLastResult();
                        if(localResult)
                        {
                            break;
                        }
                    }
                }
                else
                {
                    if(null != mrfi.getLastResult())
                    {
                        nullOnly = false;
                        localResult &= mrfi.getLastResult();
                        if(!localResult)
                        {
                            break;
                        }
                    }
                    else
                    {
                        nullOnly = true;
                        break;
                    }
                }
            }
            //Пересчитываем безусловно если это не событие по результатам
            if (!(_reason instanceof MeasuresUpdateReason))
            {
                // Any reason other than a measures update adopts the freshly combined value
                // unconditionally, skipping the init, event and change checks below.
                lastResult = localResult;
                result = localResult;
                if (rootInst.isScenariosLogging())
                {
                    _logSb.append("MR, result:").append(result).append(" by ").append(_reason.getClass().getSimpleName());
                    rootInst.log(_logSb);
                }
                return result;
            }
            if(nullOnly)
            {//Если ничего не успели вычислить ни по одной позиции, то ничего не делаем вообще
                return result;
            }
            // With init false, the first measures-driven computation only stores a baseline. With
            // init true this branch is skipped, and a null lastResult lets the checks below fall
            // through to the final assignment, so the first value is adopted as an ordinary
            // result.
            if(null == lastResult && !init)
            {//Первый пересчет - взводим триггер
                lastResult = localResult;
                result = localResult;
                // The text is appended even when logging is off; only the log call is conditional.
                _logSb.append("MR, result:").append(localResult).append(" by INIT.");
                if(rootInst.isScenariosLogging())
                {
                    rootInst.log(_logSb);
                }
                return result;
            }
            // Nothing to do when no item changed, no relevant event timestamp moved, and the
            // combined value equals the stored one.
            if(!changed && (!event || !evTimestampChanged.get()) && null != _reason && null != lastResult && localResult == lastResult)
            {//нет изменений
                return result;
            }
            // In event mode, a new event timestamp re-adopts the value and sets _isEvent even when
            // the value equals the stored one, so a repeated identical reading is still reported.
            if(event && evTimestampChanged.get())
            {//Взводим, если событие
                lastResult = localResult;
                result = localResult;
                _isEvent.set(true);
                if(rootInst.isScenariosLogging())
                {
                    _logSb.append("MR, result:").append(result).append(", by event.");
                    rootInst.log(_logSb);
                }
                return result;
            }
            // Without a change reported by a device item, a combined value that differs from the
            // stored one is not adopted.
            if(null != lastResult && !changed)
            {
                return result;
            }
            lastResult = localResult;
            result = localResult;
            if(rootInst.isScenariosLogging())
            {
                _logSb.append("MR, result:").append(result);
                rootInst.log(_logSb);
            }
        } catch(Exception ex)
        {
            // The exception is logged and result is returned as it stood, usually the previously
            // stored value.
            rootInst.log(ELogType.ERR, ex);
        }
        return result;
    }
    
    @Override
    public wObject getWObjs(long _execTimestamp) throws Exception
    {
        wObject result = super.getWObjs(_execTimestamp);
        wArray wDevices = new wArray(wDict.DEVICES);
        for(MeasureReasonDeviceItem mrdi : mrdis)
        {
            // Only device items evaluated at this execution timestamp are serialized; the DEVICES
            // array is added even if it stays empty.
            if(mrdi.getExecTimestamp() == _execTimestamp)
            {
                wDevices.add(mrdi.getWObjs(_execTimestamp));
            }
        }
        result.add(wDevices);
        return result;
    }

    public HashSet<Device> getDevices()
    {
        HashSet<Device> result = new HashSet<>();
        for(MeasureReasonDeviceItem mrdi : mrdis)
        {
            // Items without a device id, and ids the project does not resolve, contribute nothing.
            Device device = null == mrdi.getDeviceId() ? null : rootInst.getConfig().getProject().getDevice(mrdi.getDeviceId());
            if(null != device)
            {
                result.add(device);
            }
        }
        return result;
    }

    @Override
    public boolean checkState(long _timestamp, StringBuilder _logSb)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean getCheckingEverytime()
    {
        boolean result = false;
        for(MeasureReasonDeviceItem mrdi : mrdis)
        {
            // True if any device item asks to be checked every time; false when there are no
            // device items.
            result |= mrdi.getCheckingEverytime();
        }
        return result;
    }

    public EScenarioType getType()
    {
        return type;
    }

    /**
     * Per item text update
     * Заполняет keywords последними значениями элементов (ID + hex mid), строка возвращается без изменений.
     * @param rootInst
     * @param rawValue
     * @param keywords
     * @return
     */
    public String text_update(c5277Instance rootInst, String rawValue, Map<String, String> keywords)
    {
        String result = rawValue;
        for(MeasureReasonDeviceItem mrdi : mrdis)
        {
            if(null != mrdi.getDeviceId())
            {
                for(MeasureConditionItem mci : mrdi.getMcis())
                {
                    // Keys are wDict.ID followed by the hex form of each item's mid, mapped to
                    // that item's last value text. Only device items with a device id contribute.
                    // Formulas are put afterwards, so a formula sharing a mid overwrites the
                    // device item's entry.
                    keywords.put(wDict.ID + Utils.Byte2Hex(mci.getMid()), mci.getLastValueStr());
                }
            }
        }
        for(MeasureReasonFormulaItem mrfi : mrfis)
        {
            keywords.put(wDict.ID + Utils.Byte2Hex(mrfi.getMid()), mrfi.getLastValueStr());
        }
        //Sort keywords: MID keys before ID keys, otherwise by alphabet
        LinkedList<String> keys = new LinkedList<>(keywords.keySet());
        Collections.sort(keys, new Comparator<String>(){
            @Override
            public int compare(String item1, String item2)
            {
                if(item1.startsWith(wDict.MID.name()) && item2.startsWith(wDict.ID.name()))
                {
                    //MID < ID
                    return -1;
                }
                else
                if(item1.startsWith(wDict.ID.name()) && item2.startsWith(wDict.MID.name()))
                {
                    return 1;
                }
                //In all other cases compare default
                return item1.compareTo(item2);
            }
        });
        //TODO replace keywords!
        return result;
    }
    
    @Override
    public void reset()
    {
        // With lastResult cleared, the next measures update takes the first-computation path in
        // checkState again. Each device and formula item also gets its trigger reset.
        lastResult = null;
        if(null != mrdis)
        {
            for(MeasureReasonDeviceItem mrdi : mrdis)
            {
                mrdi.resetTrigger();
            }
        }
        if(null != mrfis)
        {
            for(MeasureReasonFormulaItem mrfi : mrfis)
            {
                mrfi.resetTrigger();
            }
        }
    }
}

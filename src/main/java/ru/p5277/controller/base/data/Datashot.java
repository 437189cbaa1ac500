package ru.p5277.controller.base.data;

import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.events.ArchEvent;
import c5277_interfaces.events.EventEvent;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EIntMeasureType;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

/**
 * Снимок данных.
 */
public class Datashot extends RepeateCounter {
    //Экземпляр
    private c5277Instance inst;
    //Время последнего получения данных
    private long lastDataTimestamp = 0;
    //Временная метка
    private final AtomicLong timestamp = new AtomicLong(0);
    //Сетевой статус
    private ENetworkStatus networkStatus = ENetworkStatus.READY;
    //Измерения
    private HashMap<Integer, Object> measures = new HashMap<>();
    //Накопленные события архивных измерений
    private LinkedList<ArchEvent> archMeasures = new LinkedList<>();
    //Накопленные события
    private LinkedList<EventEvent> eventMeasures = new LinkedList<>();
    //Признак информирования об изменении данных
    private boolean informed = false;
    //Признак объекта по умолчанию с нулевыми данными
    private boolean empty = false;
    
    /**
     * Конструктор.
     * @param _inst Экземпляр
     */
    public Datashot(c5277Instance _inst) {
        super();
        inst = _inst;
    }
    
    /**
     * Установить сетевой статус.
     * @param _networkStatus Сетевой статус
     */
    public void setNetworkStatus(ENetworkStatus _networkStatus) {
        // The status and timestamp change on every call. Only an OK status also moves
        // lastDataTimestamp, which ExpirationChecker compares against its threshold. A changed
        // status is reported again even when this datashot was already informed.
        if(networkStatus != _networkStatus)
            informed = false;
        networkStatus = _networkStatus;
        if(ENetworkStatus.OK==_networkStatus)
            lastDataTimestamp = inst.getCurrentTime();
        timestamp.set(inst.getCurrentTime());
    }

    /**
     * Получить сетевой статус.
     * @return Сетевой статус
     */
    public ENetworkStatus getNetworkStatus() {
        return networkStatus;
    }
    
    /**
     * Получить измерения.
     * @return Измерения
     */
    public HashMap<Integer, Object> getMeasures() {
        return measures;
    }

    /**
     * Получить измерения вместе с временной меткой и сетевым статусом.
     * @return Измерения
     */
    public HashMap<Integer, Object> getFullMeasures() {
        // This copies the map, so adding the two service keys never changes the stored measures.
        // If measures already holds either service ID, that entry is overwritten here.
        HashMap<Integer, Object> result = new HashMap<>(measures);
        result.put(EIntMeasureType.SHOT_TIMESTAMP.getId(), Long.valueOf(timestamp.longValue()));
        result.put(EIntMeasureType.NETWORK_STATUS.getId(), Integer.valueOf(networkStatus.getId()));
        return result;
    }
    
    /**
     * Добавить набор архивных измерений.
     * @param _event Событие
     */
    public void addArchMeasures(ArchEvent _event) {
        archMeasures.add(_event);
    }
    
    /**
     * Добавить событие.
     * @param _event Событие
     */
    public void addEvent(EventEvent _event) {
        eventMeasures.add(_event);
    }
    
    /**
     * Получить объект.
     * @param _jDevice Объект устройства
     * @throws UnsupportedEncodingException 
     */
    public void getWObj(wObject _jDevice) throws UnsupportedEncodingException {
        // The shot timestamp and network status always go first. Measure values are sent only
        // while the status is OK, so on any other status just these two entries are written.
        wArray jMeasures = new wArray(wDict.MEASURES);
        wObject wItem = new wObject();
        wItem.add(new wNumber(wDict.TYPE_ID, EIntMeasureType.SHOT_TIMESTAMP.getId()));
        wItem.add(new wNumber(wDict.VALUE, timestamp.get()));
        jMeasures.add(wItem);
        wItem = new wObject();
        wItem.add(new wNumber(wDict.TYPE_ID, EIntMeasureType.NETWORK_STATUS.getId()));
        wItem.add(new wNumber(wDict.VALUE, networkStatus.getId()));
        jMeasures.add(wItem);
        // This compares numeric IDs rather than enum constants. Any status that carries OK's ID
        // counts as OK.
        if(ENetworkStatus.OK.getId() == networkStatus.getId()) {
            for(Integer measureId : measures.keySet()) {
                wItem = new wObject();
                wItem.add(new wNumber(wDict.TYPE_ID, measureId));
                
                Object measure = measures.get(measureId);
                // A null measure is written as a null string value rather than being skipped. Any
                // other value is written in its toString form.
                wItem.add(new wString(wDict.VALUE, null==measure?null:measure.toString()));
                jMeasures.add(wItem);
            }
        }
        _jDevice.add(jMeasures);

        // Each of these arrays is written even when it is empty, so _jDevice always gets all three
        // keys.
        wArray wArchMeasures = new wArray(wDict.ARCH_MEASURES);
        for(ArchEvent event : archMeasures) {
            wObject wArchMeasure = new wObject();
            wArchMeasure.add(new wNumber(wDict.TIMESTAMP, event.getTimestamp()));
            wArchMeasure.add(new wNumber(wDict.IS_OVERFLOW, event.isOverflow()));
            wArray wItems = new wArray(wDict.ITEMS);
            // Items come out in HashMap iteration order, so their order is not fixed.
            for(Integer measure_id : event.getMeasures().keySet()) {
                wItem = new wObject(wDict.ITEM);
                wItem.add(new wNumber(wDict.TYPE_ID, measure_id));
                Object measure = event.getMeasures().get(measure_id);
                wItem.add(new wString(wDict.VALUE, null==measure?null:measure.toString()));
                wItems.add(wItem);
            }
            wArchMeasure.add(wItems);
            wArchMeasures.add(wArchMeasure);
        }
        _jDevice.add(wArchMeasures);
        
        wArray wEvents = new wArray(wDict.EVENTS);
        for(EventEvent event : eventMeasures) {
            wObject wEvent = new wObject();
            wEvent.add(new wNumber(wDict.TIMESTAMP, event.getTimestamp()));
            wEvent.add(new wNumber(wDict.IS_OVERFLOW, event.isOverflow()));
            wArray wItems = new wArray(wDict.ITEMS);
            for(Integer measureId : event.getMeasures().keySet()) {
                wItem = new wObject(wDict.ITEM);
                wItem.add(new wNumber(wDict.TYPE_ID, measureId));
                Object measure = event.getMeasures().get(measureId);
                wItem.add(new wString(wDict.VALUE, null==measure?null:measure.toString()));
                wItems.add(wItem);
            }
            wEvent.add(wItems);
            wEvents.add(wEvent);
        }
        _jDevice.add(wEvents);
    }
    
    /**
     * Вернуть признак информирования об изменении данных.
     * @return Признак информирования об изменении данных
     */
    public boolean isInformed() {
        return informed;
    }
    
    /**
     * Установить признак информирования об изменении данных.
     */
    public void setInformed() {
        informed = true;
    }
    
    /**
     * Вернуть признак объекта по умолчанию с нулевыми данными.
     * @return Признак объекта по умолчанию с нулевыми данными
     */
    public boolean isEmpty() {
        return empty;
    }
    
    /**
     * Установить признак объекта по умолчанию с нулевыми данными.
     */
    public void setEmpty() {
        empty = true;
    }
    
    /**
     * Вернуть временную метку.
     * @return Временная метка
     */
    public long getTimestamp() {
        return timestamp.get();
    }
    
    /**
     * Вернуть время последнего получения данных.
     * @return Время последнего получения данных
     */
    public long getLastDataTimestamp() {
        return lastDataTimestamp;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // A measure key packs the type into its low 24 bits and an index into the bits above. For
        // example, 0x02000005 prints as "[5.2]" followed by the name of type 5. Index 0 prints as
        // just "[5]".
        for(Integer measureTypeId : measures.keySet()) {
            result.append(" [");
            result.append((Integer.toString(measureTypeId.intValue() & 0xFFFFFF)));
            if(0!=(measureTypeId.intValue()>>24)) {
                result.append(".");
                result.append((measureTypeId.intValue()>>24));
            }
            result.append("]");
            // The type lookup uses only the low 24 bits, so the same type with different indexes
            // gets the same name.
            result.append(EMeasureType.fromInt(measureTypeId & 0xFFFFFF).toString());
            result.append("=");
            Object measure = measures.get(measureTypeId);
            result.append(null==measure?"null":measure.toString());
            result.append(",");
        }
        // This drops the trailing comma. When measures is empty, the result is an empty string.
        if(0!=result.length())
            result.deleteCharAt(result.length()-1);
        return result.toString();
    }
    
}

package ru.p5277.controller.base.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Набор измерений оборудования.
 * 
 */
public class DeviceMeasures {
	//Идентификатор устройства на контроллере
    private long id;
	//Уникальный идентификатор устройства
    private String uid;
    //Временная метка
    protected long timestamp;
	//Измерения
    protected Map<Integer, Object> measures;

	/**
	 * Конструктор.
	 * @param _id Идентификатор устройства
	 * @param _UId Уникальный идентификатор устройства
	 * @param _timestamp Временная метка
	 */	
    public DeviceMeasures(long _id, String _UId, long _timestamp) {
        super();
        id = _id;
        uid = _UId;
        timestamp = _timestamp;
        // Each object gets its own new map, so there is nothing shared with the caller.
        measures = new HashMap<>();
    }
    
	/**
	 * Конструктор.
	 * @param _id Идентификатор устройства
	 * @param _UId Уникальный идентификатор устройства
	 * @param _timestamp Временная метка
	 * @param _measures Измерения
	 */	
    public DeviceMeasures(long _id, String _UId, long _timestamp, HashMap<Integer, Object> _measures) {
        super();
        id = _id;
        uid = _UId;
        timestamp = _timestamp;
        // The caller's map is kept by reference, not copied. Changes the caller makes later are
        // visible through getMeasures.
        measures = _measures;
    }
    
	/**
	 * Вернуть измерения.
	 * @return Измерения
	 */	
    public final Map<Integer, Object> getMeasures() {
        // This returns a read-only view, so callers cannot modify the map through it. The view
        // still reflects any change made to the underlying map.
        return Collections.unmodifiableMap(measures);
    }

	/**
	 * Вернуть временную метку.
	 * @return Временная метка
	 */	
    public long getTimestamp() {
        return timestamp;
    }

	/**
	 * Вернуть идентификатор устройства.
	 * @return Идентификатор устройства
	 */	
    public long getId() {
        return id;
    }

	/**
	 * Вернуть уникальный идентификатор устройства.
	 * @return Уникальный идентификатор устройства
	 */	
    public final String getUid() {
        return uid;
    }
	
}

package ru.p5277.controller.base.data;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * Пакет с данными.
 * 
 */
public class Datapacket {
    //Идентификатор
    private long id;
    //Данные
    private byte[] data;
    
    /**
     * Конструктор.
     * @param _id Идентификатор
     * @param _data Данные
     */
    public Datapacket(long _id, byte[] _data) {
        // The array is stored by reference, so later changes made by the caller show up in this
        // packet.
        super();
        id = _id;
        data = _data;
    }
    
    /**
     * Вернуть идентификатор.
     * @return Идентификатор
     */
    public long getId() {
        return id;
    }

    /**
     * Вернуть данные.
     * @return Данные
     */
    public byte[] getData() {
        return data;
    }
    
    /**
     * Вернуть объект.
     * @return wObject
     */
    public wObject getWObjs() {
        // Each call builds a new object with the ID and data fields. The data array is passed to
        // wBytes as it stands.
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, id));
        result.add(new wBytes(wDict.DATA, data));
        return result;
    }
    
}

/*
 * Converts configuration records to and from the wObject tree form: the constructor fills the
 * inherited fields from a wObject, and the static getWObjs writes a record back under the same
 * wDict keys. The two are not exact mirrors for the item list. getWObjs always writes an ITEMS
 * array, so reading its output back gives an empty map where the source record had none.
 */
package ru.p5277.controller.base;

import c5277_configuration.ConfigurationRecord;
import c5277_configuration.EKeyword;

import c5277_interfaces.enums.EConfigurationRecordType;

import java.util.HashMap;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class CConfigurationRecord extends ConfigurationRecord {

    public CConfigurationRecord(wObject _wObj) throws Exception {
        // The type stays DEFAULT when TYPE_ID is absent; otherwise it is looked up from the stored
        // integer id.
        type = EConfigurationRecordType.DEFAULT;

        if(_wObj.contains(wDict.TYPE_ID))
            type = EConfigurationRecordType.fromInt(_wObj.get(wDict.TYPE_ID).getInteger());

        id = _wObj.get(wDict.ID).getInteger();
        name = _wObj.get(wDict.NAME).getString();
        value = _wObj.get(wDict.VALUE).getString();
        extdata = _wObj.get(wDict.DATA).getString();

        wObject wlist = _wObj.get(wDict.ITEMS);

        // The list is created only when ITEMS is present. If an item ID repeats, the later item's
        // value overwrites the earlier one.
        if(null != wlist) {
            list = new HashMap<>();

            for(wObject witem:wlist.getItems())
                list.put(witem.get(wDict.ID).getInteger(), witem.get(wDict.VALUE).getString());
        }

        regex = _wObj.get(wDict.REGEX).getString();
        readOnly = _wObj.get(wDict.READ_ONLY).getBoolean();
        updated = _wObj.get(wDict.UPDATED).getBoolean();

        if(_wObj.contains(wDict.KEY)) {
            Integer keyword_id = _wObj.get(wDict.KEY).getInteger();

            // The keyword stays unset when KEY is missing or holds no integer. This matches
            // getWObjs, which writes a null KEY for a record without a keyword.
            if(null != keyword_id)
                keyword = EKeyword.fromInt(keyword_id);
        }
    }

    public static wObject getWObjs(ConfigurationRecord _cr) throws Exception {
        wObject wResult = new wObject();

        wResult.add(new wNumber(wDict.TYPE_ID, _cr.getType().getId()));
        wResult.add(new wNumber(wDict.ID, _cr.getId()));
        wResult.add(new wString(wDict.NAME, _cr.getName()));
        wResult.add(new wString(wDict.VALUE, _cr.getValue()));
        wResult.add(new wString(wDict.DATA, _cr.getExtdata()));

        // The array is added even when the record's list is null or empty, so the output always
        // carries ITEMS.
        wArray wList = new wArray(wDict.ITEMS);

        if(null != _cr.getList() && !_cr.getList().isEmpty()) {
            for(Integer key:_cr.getList().keySet()) {
                wObject wItem = new wObject();

                wItem.add(new wNumber(wDict.ID, key));
                wItem.add(new wString(wDict.VALUE, _cr.getList().get(key)));

                wList.add(wItem);
            }
        }

        wResult.add(wList);

        wResult.add(new wString(wDict.REGEX, _cr.getRegex()));
        wResult.add(new wNumber(wDict.READ_ONLY, _cr.isReadonly()));
        wResult.add(new wNumber(wDict.UPDATED, _cr.isUpdated()));
        wResult.add(new wNumber(wDict.KEY, (null == _cr.getKeyword() ? null : _cr.getKeyword().getId())));

        return wResult;
    }
}

/*
 * Holds one interface parameter (an external parameter id, a type id with an optional subtype, and
 * a string value), read from and written back to a wObject, with equality judged on the packed
 * full type id, the external id and the value.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class IfaceParam extends ProjectItem {

    private int extParamId;
    private int typeId;
    /**
     * Null when SUBTYPE_ID is absent from the source object; getFulltypeId then adds nothing for
     * it.
     */
    private Integer subtypeId;
    private String value;

    public IfaceParam(c5277Instance _rootInst, wObject _wObj) throws Exception {
        super(_rootInst, null, _wObj);
        extParamId = _wObj.get(wDict.EXT_PARAM_ID).getInteger();
        typeId = _wObj.get(wDict.TYPE_ID).getInteger();
        if (_wObj.contains(wDict.SUBTYPE_ID)) {
            subtypeId = _wObj.get(wDict.SUBTYPE_ID).getInteger();
        }
        value = _wObj.get(wDict.VALUE).getString();
    }

    /**
     * An item whose fields can't be read is printed and left out, so the container may hold fewer
     * entries than the PARAMS array.
     */
    public static ProjectItemsContainer parseJson(c5277Instance _rootInst, wObject _wObj, ProjectItem _parent) throws Exception {
        ProjectItemsContainer<IfaceParam> result = new ProjectItemsContainer(_rootInst);
        for (wObject wItem : _wObj.get(wDict.PARAMS).getItems()) {
            try {
                IfaceParam item = new IfaceParam(_rootInst, wItem);
                result.put(item.getId(), item);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public wObject getWObjs() throws Exception {
        wObject result = super.getWObjs();
        result.add(new wNumber(wDict.EXT_PARAM_ID, extParamId));
        result.add(new wNumber(wDict.TYPE_ID, typeId));
        result.add(new wNumber(wDict.SUBTYPE_ID, subtypeId));
        result.add(new wString(wDict.VALUE, value));
        return result;
    }

    public int getTypeId() {
        return typeId;
    }

    public Integer getSubtypeId() {
        return subtypeId;
    }

    /**
     * Packs the subtype above the low 24 bits of the type id, forming the key used by getParamsMap
     * and equals; e.g. typeId 5 with subtypeId 2 gives 5 + 2 * 16777216 = 33554437, and with no
     * subtype the result is just 5.
     */
    public int getFulltypeId() {
        return typeId + ((null == subtypeId) ? 0 : subtypeId << 24);
    }

    public String getValue() {
        return value;
    }

    public int getExtParamId() {
        return extParamId;
    }

    /**
     * The own id and other inherited fields take no part; only full type id, external param id and
     * value are compared.
     */
    @Override
    public boolean equals(ProjectItem _projectItem) throws Exception {
        boolean equal = true;
        IfaceParam oldObj = (IfaceParam) _projectItem;
        if (null != oldObj) {
            equal &= this.getFulltypeId() == oldObj.getFulltypeId();
            equal &= extParamId == oldObj.getExtParamId();
            equal &= value.equals(oldObj.getValue());
        } else {
            equal = false;
        }
        return equal;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName()
                + "[" + Long.toString(id) + "]"
                + " type_id:" + Integer.toString(typeId);
    }
}

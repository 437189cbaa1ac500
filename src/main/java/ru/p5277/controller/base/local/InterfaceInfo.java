/*
 * Describes one connection interface, its interface type and number plus a container of IfaceParam
 * entries, parsed from and serialised back to a wObject.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EParamType;

import java.util.HashMap;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class InterfaceInfo extends ProjectItem {

    protected EInterfaceType type;
    protected Integer num = null;
    private ProjectItemsContainer<IfaceParam> params;

    public InterfaceInfo(c5277Instance _rootInst, wObject _wObj) throws Exception {
        super(_rootInst, null, _wObj);

        type = EInterfaceType.fromInt(_wObj.get(wDict.IFACE_TYPE_ID).getInteger());
        num = _wObj.get(wDict.IFACE_NUM).getInteger();

        // Parameters come from the same wObject's PARAMS array; items that fail to parse are
        // dropped by IfaceParam.parseJson.
        params = IfaceParam.parseJson(_rootInst, _wObj, this);
    }

    @Override
    public wObject getWObjs() throws Exception {
        wObject result = super.getWObjs();
        result.add(new wNumber(wDict.IFACE_TYPE_ID, type.getId()));
        result.add(new wNumber(wDict.IFACE_NUM, num));
        wArray wParams = new wArray(wDict.PARAMS);
        for (IfaceParam ifaceParam : params.values()) {
            wParams.add(ifaceParam.getWObjs());
        }
        result.add(wParams);

        return result;
    }

    public EInterfaceType getType() {
        return type;
    }

    public Integer getNum() {
        return num;
    }

    public ProjectItemsContainer<IfaceParam> getParams() {
        return params;
    }

    /**
     * Returns the first parameter the container yields whose plain type id matches, ignoring any
     * subtype, or null when none does.
     */
    public IfaceParam getParamByType(EParamType _type) {
        IfaceParam result = null;
        for (IfaceParam param : params.values()) {
            if (param.getTypeId() == _type.getId()) {
                result = param;
                break;
            }
        }
        return result;
    }

    /**
     * Keys are full type ids, so params of one type with different subtypes stay apart, while two
     * params with the same full type id leave only the value put last.
     */
    public HashMap<Integer, String> getParamsMap() {
        HashMap<Integer, String> result = new HashMap<>();
        for (IfaceParam param : params.values()) {
            result.put(param.getFulltypeId(), param.getValue());
        }
        return result;
    }

    /**
     * Only the parameter containers are compared; interface type and number take no part in the
     * result.
     */
    @Override
    public boolean equals(ProjectItem _projectItem) throws Exception {
        boolean equal = true;
        InterfaceInfo oldObj = (InterfaceInfo) _projectItem;
        if (null != oldObj) {
            equal &= params.equals(oldObj.getParams());
        } else {
            equal = false;
        }
        return equal;
    }

    @Override
    public String toString() {
        // The number, when set, is appended in brackets after the type, e.g. number 2 adds "[2]".
        return type.toString()
                + (null == num ? "" : "[" + Integer.toString(num) + "]");
    }
}

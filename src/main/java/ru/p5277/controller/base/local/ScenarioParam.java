/*
 * Holds one parameter of a scenario: a numeric type id, the EScenarioType looked up from it and a
 * string value. A list of parameters is parsed from the PARAMS array of a scenario object and can
 * be written back as id, type id and value. Two parameters count as equal when their types match
 * and their values are equal or both null; ids are not compared.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EScenarioType;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class ScenarioParam extends ProjectItem<ScenarioParam> {
    private Scenario scenario;
    private int typeId;
    private EScenarioType type;
    private String value;

    public ScenarioParam(c5277Instance _rootInst, Scenario _scenario, wObject _wObj) {
        super(_rootInst, null, _wObj);

        scenario=_scenario;
        typeId=_wObj.get(wDict.TYPE_ID).getInteger();
        // The raw typeId is also kept, because serialization and toString use the number rather
        // than the enum.
        type=EScenarioType.fromInt(typeId);
        value=_wObj.get(wDict.VALUE).getString();
    }

    public static ProjectItemsContainer parse(c5277Instance _rootInst, wObject _wObj, Scenario _scenario) throws Exception {
        ProjectItemsContainer<ScenarioParam> result = new ProjectItemsContainer<>(_rootInst);

        // Прохождемся по списку
        for(wObject wItem : _wObj.get(wDict.PARAMS).getItems()) {
            ScenarioParam item=new ScenarioParam(_rootInst, _scenario, wItem);
            result.put(item.getId(), item);
        }
        return result;
    }

    @Override
    public wObject getWObjs() throws Exception {
        wObject result=new wObject();
        result.add(new wNumber(wDict.ID,        id));
        result.add(new wNumber(wDict.TYPE_ID,   typeId));
        result.add(new wString(wDict.VALUE,     value));
        return result;
    }

    @Override
    public boolean equals(ProjectItem _projectItem) throws Exception {
        boolean equal=true;

        // The cast comes before the null check, and a null argument makes the result false.
        ScenarioParam sp=(ScenarioParam)_projectItem;
        if(null!=_projectItem) {
            equal&=type==sp.getType();
            equal&=(null==value && null==sp.getValue()) || (null!=value && null!=sp.getValue() && value.equals(sp.getValue()));
        }
        else {
            equal=false;
        }
        return equal;
    }

    public EScenarioType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // For type id 5 with value "10" this gives the type name followed by "[5]:10"; an empty or
        // null value leaves nothing after the colon.
        return type.toString() + "[" + Integer.toString(typeId) + "]:" + (null!=value && !value.isEmpty() ? value : "");
    }
}

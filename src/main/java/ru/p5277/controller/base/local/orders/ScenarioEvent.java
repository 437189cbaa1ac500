/*
 * Carries a scenario id and a parameter id as an outgoing EXTERNAL_SCENARIO_EXEC message. Its exec
 * does nothing.
 */
package ru.p5277.controller.base.local.orders;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class ScenarioEvent extends Order {
    private long scenarioId;
    private long paramId;

    public ScenarioEvent(c5277Instance _rootInst,long _scenarioId, long _paramId) {
        // A null session and null object leave no item, no serial number and ENG language.
        super(_rootInst,null, EControllerOrderType.EXTERNAL_SCENARIO_EXEC,null);
        this.scenarioId = _scenarioId;
        this.paramId = _paramId;
    }

    @Override
    public void exec() {
    }

    /**
     * Skips the base serialization, so session, SN, language and item are never sent, only the
     * type and the two ids.
     */
    public wObject getWObjs() {
        wObject result = new wObject();
        result.add(new wNumber(wDict.TYPE_ID,this.type.getId()));
        result.add(new wNumber(wDict.SCENARIO_ID,this.scenarioId));
        result.add(new wNumber(wDict.PARAM_ID,this.paramId));
        return result;
    }
}

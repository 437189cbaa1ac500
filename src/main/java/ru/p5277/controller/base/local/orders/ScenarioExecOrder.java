/*
 * Runs one configured scenario, found by id across all scenario groups, through the scenario
 * dispatcher.
 */
package ru.p5277.controller.base.local.orders;

import java.util.LinkedList;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.pp.w5277c.wprot.wObject;

public class ScenarioExecOrder extends Order {
    private long scenarioId;

    public ScenarioExecOrder(c5277Instance _rootInst,EControllerOrderType _type,wObject _wObj) throws Exception {
        super(_rootInst,null,_type,_wObj);
        // SCENARIO_ID is read without a contains check, unlike the optional keys the base
        // constructor reads.
        this.scenarioId = _wObj.get(wDict.SCENARIO_ID).getLong();
    }

    @Override
    public void exec() {
        // Walks a copy of the group values, and the first group holding the id ends the search. A
        // disabled scenario also ends it, without running.
        for(ScenarioGroup sg : new LinkedList<ScenarioGroup>(rootInst.getConfig().getScenariosBlock().getScenarioGroups().values())) {
            Scenario scenario = sg.getScenarios().get(this.scenarioId);
            if(null == scenario)
                continue;
            if(!scenario.isDisabled())
                rootInst.getScenarioDispatcher().execute(scenario);
            break;
        }
    }
}

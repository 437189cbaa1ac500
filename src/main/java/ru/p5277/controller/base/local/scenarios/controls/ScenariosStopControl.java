/*
 * Holds the ids of scenarios to stop, parsed from a comma-separated parameter. The overload of
 * order that takes a container looks up each id and tells every INFORM-group rule of each found
 * scenario that the scenario stopped. Names go into the builder only when scenario logging is on.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import c5277_interfaces.enums.ELogType;

import java.util.Calendar;
import java.util.HashSet;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.local.ProjectItemsContainer;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.informs.SRInform;

public class ScenariosStopControl extends SRControl {

    private HashSet<Long> scenarioIds = new HashSet<>();
    private Scenario scenario;

    public ScenariosStopControl(c5277Instance _rootInst, Scenario _scenario, ScenarioParam _param) {
        super(_rootInst, _param);
        scenario = _scenario;
        try {
            // Blank parts are skipped, so "3,,5," gives {3, 5}. Parts are only trimmed for that
            // check: "3, 5" fails at " 5", and the error is logged with ids parsed before it kept.
            String scenariosParts[] = _param.getValue().split(",");
            for (String scenarioPart : scenariosParts) {
                if (!scenarioPart.trim().isEmpty()) {
                    scenarioIds.add(Long.valueOf(scenarioPart));
                }
            }
        } catch (Exception ex) {
            _rootInst.log(ELogType.ERR, "scenario:" + _scenario.toString(), ex);
        }
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid = true;

        return valid;
    }

    /**
     * Ids not found in the container are ignored, and nothing is returned.
     */
    public void order(c5277Instance _rootInst, ProjectItemsContainer<Scenario> _scenarios, StringBuilder _sb) {
        if (!scenarioIds.isEmpty()) {
            for (Long scenarioId : scenarioIds) {
                Scenario scenario = _scenarios.get(scenarioId);
                if (null != scenario) {
                    if (_rootInst.isScenariosLogging()) {
                        _sb.append(scenario.toString());
                        _sb.append(",");
                    }
                    // The cast assumes every rule in the scenario's INFORM group is an SRInform.
                    // Each one is handed the scenario being stopped.
                    for (ScenarioRule inform : scenario.getRulesByGroup(EScenarioGroup.INFORM)) {
                        ((SRInform) inform).informStop(scenario);
                    }
                }
            }
            if (0 != _sb.length()) {
                _sb.deleteCharAt(_sb.length() - 1);
            }
        }
    }

    @Override
    public boolean order(c5277Instance _rootInst, Calendar _calendar, StringBuilder _sb) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

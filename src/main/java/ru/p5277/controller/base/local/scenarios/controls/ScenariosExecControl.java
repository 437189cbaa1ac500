/*
 * Holds the ids of scenarios to start, parsed from a comma-separated parameter. The overload of
 * order that takes a container resolves those ids to Scenario objects and returns the ones it
 * finds to the caller.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import java.util.Calendar;
import java.util.HashSet;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ProjectItemsContainer;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

public class ScenariosExecControl extends SRControl {

    private HashSet<Long> scenarioIds = new HashSet<>();
    private Scenario scenario;

    public ScenariosExecControl(c5277Instance rootInst, Scenario scenario, ScenarioParam param) {
        super(rootInst, param);
        this.scenario = scenario;
        try {
            // An empty value leaves the set empty. Parts are not trimmed: "7,9" gives {7, 9}, but
            // "7, 9" fails at " 9" and keeps only 7, printing the stack trace.
            if (!param.getValue().isEmpty()) {
                String scenariosParts[] = param.getValue().split(",");
                for (String scenario_part : scenariosParts) {
                    scenarioIds.add(Long.parseLong(scenario_part));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean validate(ScenarioParam param) {
        boolean valid = true;

        return valid;
    }

    /**
     * Ids missing from the container are skipped. Names go into the builder only when scenario
     * logging is on. Because both sets are HashSets, neither the result nor the text follows
     * parameter order. An empty id set gives an empty result and leaves _sb untouched.
     */
    public HashSet<Scenario> order(c5277Instance _rootInst, ProjectItemsContainer<Scenario> _scenarios, StringBuilder _sb) {
        HashSet<Scenario> result = new HashSet<>();
        if (!scenarioIds.isEmpty()) {
            for (Long scenarioId : scenarioIds) {
                Scenario scenario = _scenarios.get(scenarioId);
                if (null != scenario) {
                    result.add(scenario);
                    if (_rootInst.isScenariosLogging()) {
                        _sb.append(scenario.toString());
                        _sb.append(",");
                    }
                }
            }
            // Removes the trailing comma after the last scenario name.
            if (0 != _sb.length()) {
                _sb.deleteCharAt(_sb.length() - 1);
            }
        }
        return result;
    }

    @Override
    public boolean order(c5277Instance _rootInst, Calendar _calendar, StringBuilder _sb) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

/*
 * Reports a run of this scenario outward: order queues a ScenarioEvent with the scenario id and
 * this rule's parameter id on the communicator, calls force, and appends the scenario text to the
 * builder.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import java.util.Calendar;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.orders.ScenarioEvent;

public class ExternalScenarioExecControl extends SRControl {

    private Scenario scenario;

    public ExternalScenarioExecControl(c5277Instance _rootInst, Scenario _scenario, ScenarioParam _param) {
        super(_rootInst, _param);
        scenario = _scenario;
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid = true;

        return valid;
    }

    @Override
    public boolean order(c5277Instance _rootInst, Calendar _calendar, StringBuilder _sb) {
        _rootInst.getCommunicator().addOrder(new ScenarioEvent(_rootInst, scenario.getId(), param.getId()));
        _rootInst.getCommunicator().force();
        _sb.append(scenario.toString());
        return true;
    }
}

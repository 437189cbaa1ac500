/*
 * Base type for scenario control rules. The static get factory picks the subclass from the
 * parameter type and passes it the owning scenario and the parameter. Subclasses do their action
 * in order and write a description for the log into the builder. reset is a no-op for every
 * control.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import java.util.Calendar;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

public abstract class SRControl extends ScenarioRule {

    public SRControl(c5277Instance _rootInst, ScenarioParam _param) {
        super(_rootInst, _param);
    }

    /**
     * Returns null for NO_CONTROL and for any type not listed, so callers must check for null
     * before using the result.
     */
    public static SRControl get(c5277Instance _rootInst, Scenario _scenario, ScenarioParam _sp) {
        switch (_sp.getType()) {
            case NO_CONTROL:
                return null;
            case DEVICES_CONTROL:
                return new DevicesControl(_rootInst, _scenario, _sp);
            case SCENARIOS_EXEC_CONTROL:
                return new ScenariosExecControl(_rootInst, _scenario, _sp);
            case SCENARIOS_STOP_CONTROL:
                return new ScenariosStopControl(_rootInst, _scenario, _sp);
            case SHELL_EXEC_CONTROL:
                return new ShellExecControl(_rootInst, _scenario, _sp);
            case EXTERNAL_SCENARIO_EXEC:
                return new ExternalScenarioExecControl(_rootInst, _scenario, _sp);
            default:
                // Any type not listed here is logged and gives no rule.
                _rootInst.log("Unsupported control type:" + _sp.toString());
                return null;
        }
    }

    @Override
    public void reset() {}

    /**
     * Returns whether the control acted, and appends text describing what it did to _sb.
     */
    public abstract boolean order(c5277Instance _rootInst, Calendar _calendar, StringBuilder _sb);
}

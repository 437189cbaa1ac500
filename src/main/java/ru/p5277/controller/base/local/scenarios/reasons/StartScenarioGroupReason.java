/*
 * Reason that fires on every check: checkState returns true for any timestamp and calendar, and
 * validate accepts any parameter.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import java.util.Calendar;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class StartScenarioGroupReason extends SRReason {

    public StartScenarioGroupReason(c5277Instance _rootInst, ScenarioParam _param) {
        super(_rootInst, _param);
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid=true;

        return valid;
    }

    @Override
    public Boolean checkState(long _timestamp, Calendar _calendar, StringBuilder _logSB) {
        return true;
    }

}

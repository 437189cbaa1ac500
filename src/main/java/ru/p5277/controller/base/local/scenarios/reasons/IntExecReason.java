/*
 * Scenario reason whose checkState returns false for any time and calendar and whose validate
 * returns true for any parameter, so it never fires on its own.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import java.util.Calendar;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class IntExecReason extends SRReason {

    public IntExecReason(c5277Instance _rootInst, ScenarioParam _param) {
        super(_rootInst, _param);
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid=true;

        return valid;
    }

    @Override
    public Boolean checkState(long _timestamp, Calendar _calendar, StringBuilder _logSB) {
        boolean result=false;

        return result;
    }

}

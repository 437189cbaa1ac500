package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.util.Calendar;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

/**
 *
 * Общий класс счётчика периода
 */
public abstract class SRPeriod extends ScenarioRule {

    public SRPeriod(c5277Instance _rootInst, ScenarioParam _param) {
        super(_rootInst, _param);
    }

    /**
     * Builds the period for a parameter type. ALWAYS_PERIOD yields null, so callers must treat
     * null as no time restriction; a type with no period class (AFTER_PERIOD) is logged and gives
     * no rule, as in SRReason.get.
     */
    public static SRPeriod get(c5277Instance _rootInst, ScenarioParam _sp) throws ParseException {
        switch (_sp.getType()) {
            case ALWAYS_PERIOD: return null;
            case AT_TIME_PERIOD: return new AtTimePeriod(_rootInst, _sp);
            case SIMPLE_PERIOD: return new SimplePeriod(_rootInst, _sp);
            case CRONTAB_PERIOD: return new CrontabPeriod(_rootInst, _sp);

        }
        _rootInst.log("Unsupported period type:"+_sp.toString());
        return null;
    }
    @Override
    public void reset() {
    }

    /**
     * True when the given moment falls inside this period.
     */
    public abstract boolean isAllowed(Calendar _calendar);
}

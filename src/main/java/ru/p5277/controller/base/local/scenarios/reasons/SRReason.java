/*
 * Base class for scenario reasons built from a ScenarioParam. The static get maps a parameter type
 * to its reason class. Subclasses implement checkState, whose Boolean result is true or false, or
 * null when the subclass has nothing to report, as ControllerReason does when nothing changes.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import java.util.Calendar;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public abstract class SRReason extends ScenarioRule {

    /**
     * Minutes in a day (1440) and in an hour (60).
     */
    protected static final int DAY=24*60;
    protected static final int HOUR=60;

    protected int last_exec=-1;
    protected boolean state_changed=false;

    public SRReason(c5277Instance _rootInst, ScenarioParam _param) {
        super(_rootInst, _param);
    }

    /**
     * PHRASE_REASON yields null without logging. Any other unlisted type is logged together with
     * its scenario and also yields null, so callers must handle a null reason.
     */
    public static SRReason get(c5277Instance _rootInst, Scenario _scenario, ScenarioParam _sp) {
        switch (_sp.getType()) {
            case INT_EXEC_REASON: return new IntExecReason(_rootInst, _sp);
            case START_SCENARIO_GROUP: return new StartScenarioGroupReason(_rootInst, _sp);
            case STOP_SCENARIO_GROUP: return new StopScenarioGroupReason(_rootInst, _sp);
            case TIME_REASON: return new TimeReason(_rootInst, _sp);
            case MEASURES_UPDATE_REASON: return new MeasuresUpdateReason(_rootInst, _sp);
            case EVENT_REASON: return new EventReason(_rootInst, _scenario, _sp);
            case RANDOM_REASON: return new RandomReason(_rootInst, _sp);
            case DEVICE_REASON: return new DeviceStateReason(_rootInst, _scenario, _sp);
            case CONTROLLER_REASON: return new ControllerReason(_rootInst, _scenario, _sp);
            case PHRASE_REASON: return null;
        }
        _rootInst.log("Unsupported reason type:"+_sp.toString()+", scenario:"+_scenario.toString());
        return null;
    }

    public abstract Boolean checkState(long _timestamp, Calendar _calendar, StringBuilder _logSB);

    @Override
    public void reset() {
    }

    @Override
    public String toString() {
        return param.toString();
    }

    /**
     * The JSON object carries only the parameter id, under wDict.ID.
     */
    public wObject get_json(long _execTimestamp) throws Exception {
        wObject result=new wObject();
        result.add(new wNumber(wDict.ID, param.getId()));

        return result;
    }
}

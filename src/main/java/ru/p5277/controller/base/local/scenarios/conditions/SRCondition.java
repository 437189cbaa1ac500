package ru.p5277.controller.base.local.scenarios.conditions;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * Base for scenario conditions. The get factory builds NoCondition or MeasureCondition from the
 * parameter type; subclasses supply checkState, and getWObjs serialises only the parameter's ID.
 */
public abstract class SRCondition extends ScenarioRule {
    
    public SRCondition(c5277Instance _rootInst, ScenarioParam _param) {
        super(_rootInst, _param);
    }
    
    //Для неподдерживаемого типа возвращаем null, ошибка уже в логе
    public static SRCondition get(c5277Instance _rootInst, Scenario _scenario, ScenarioParam _sp) {
        switch(_sp.getType()) {
            // OR and AND parameter types both build a MeasureCondition from the same parameter.
            case NO_CONDITION: return new NoCondition(_rootInst, _sp);
            case MEASURES_CONDITION_OR:
            case MEASURES_CONDITION_AND: return new MeasureCondition(_rootInst, _scenario, _sp);
            default:
                _rootInst.log("Unsupported condition type:" + _sp.toString() + ", scenario:" + _scenario.toString());
                return null;
        }
    }
    
    /**
     * The timestamp is the scenario execution time, and the log builder collects trace text when
     * scenario logging is on.
     */
    public abstract boolean checkState(long _timestamp, StringBuilder _logSb);

    @Override
    public String toString() {
        return param.toString();
    }
    
    /**
     * Subclasses can extend this object with their own state; here only the ID is written.
     */
    public wObject getWObjs(long _execTimestamp) throws Exception {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, param.getId()));
        return result;
    }
}

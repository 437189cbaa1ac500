package ru.p5277.controller.base.local.scenarios.factors;

import java.text.ParseException;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

public abstract class SExternalFactor extends ScenarioRule{

    public SExternalFactor(c5277Instance rootInst, ScenarioParam param) {
        super(rootInst, param);
    }

    /**
     * NO_FACTOR gives null, so callers must treat a null factor as "no external condition"; any
     * other unknown type is logged and gives no rule.
     */
    public static SExternalFactor get(c5277Instance _rootInst, ScenarioParam _sp) throws ParseException {
        switch (_sp.getType()) {
            case NO_FACTOR:
                return null;
            case BLOCKER_FACTOR:
                return new BlockerFactor(_rootInst, _sp);
            default:
                _rootInst.log("Unsupported factor type:" + _sp.toString());
                return null;
        }
    }

    @Override
    public void reset(){
    }
}

/*
 * A condition that always passes: checkState returns true on every call and reset has nothing to
 * clear.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class NoCondition extends SRCondition {
    
    public NoCondition(c5277Instance _rootInst, ScenarioParam _param) {
        super(_rootInst, _param);
    }
    
    public boolean validate(ScenarioParam _param) {
        return true;
    }
    
    @Override
    public boolean checkState(long _timestamp, StringBuilder _logSb) {
        return true;
    }
    
    @Override
    public void reset() {
        
    }
}

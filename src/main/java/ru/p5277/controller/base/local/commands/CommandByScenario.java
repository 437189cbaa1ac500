/*
 * Builds a command issued by a scenario, with the source fixed to SCENARIO and the timestamp taken
 * from the instance's current time. It gets a negative id from the shared counter through the
 * super constructor. Serialization adds the scenario id, and toString adds the scenario name.
 */
package ru.p5277.controller.base.local.commands;

import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;

import java.io.UnsupportedEncodingException;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Scenario;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class CommandByScenario extends Command {
    /**
     * Dereferenced in getWObjs and toString, so a null scenario throws NullPointerException there.
     */
    private Scenario scenario;
    
    public CommandByScenario(c5277Instance _rootInst, ECommandType _type, long _deviceId, int _channelNum, byte[] _param, Scenario _scenario) {
        super(_rootInst, ECommandSource.SCENARIO, _type, _deviceId, _channelNum, _param, _rootInst.getCurrentTime());
 
        scenario = _scenario;
    }
    
    @Override
    public wObject getWObjs() throws UnsupportedEncodingException {
        wObject result = super.getWObjs();
        result.add(new wNumber(wDict.SCENARIO_ID, scenario.getId()));
        
        return result;
    }
    
    @Override
    public String toString() {
        return super.toString()+", sceanrio:"+scenario.getName();
    }
}

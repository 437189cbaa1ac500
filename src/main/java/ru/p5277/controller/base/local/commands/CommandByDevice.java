/*
 * Records a command reported by a device event, with its result given by the caller at
 * construction. It copies type, source, channel, parameter, timestamp and overflow flag from the
 * event and adds the overflow flag to the serialized form. A separate flag records that a scenario
 * has handled the command.
 */
package ru.p5277.controller.base.local.commands;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.events.CommandEvent;

import java.io.UnsupportedEncodingException;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class CommandByDevice extends Command {
    private boolean isOverflow = false;
    
    private boolean scenarioDone = false;
    
    public CommandByDevice(c5277Instance _rootInst, long _deviceId, CommandEvent _event, Boolean _result) {
        super(_rootInst);
        
        // The one-argument super constructor sets only rootInst, so every field is filled here,
        // and the id comes from the shared negative counter.
        id = idCounter.getAndDecrement();
        type = _event.getCommandType();
        source = _event.getSource();
        deviceId = _deviceId;
        channelNum = _event.getChannelNum();
        param = _event.getParam();
        timestamp = _event.getTimestamp();
        isOverflow = _event.isOverflow();
        result = _result;
        
        // Logged last so toString sees the type, channel, param and result already set.
        _rootInst.log(ELogType.DBG, "CommandByDevice:"+toString());
    }
    
    public boolean isScenarioDone() {
        return scenarioDone;
    }
    
    /**
     * One-way: nothing shown here resets the flag once it is set.
     */
    public void sceanrioDone() {
        scenarioDone = true;
    }
    
    @Override
    public wObject getWObjs() throws UnsupportedEncodingException {
        wObject result = super.getWObjs();
        result.add(new wNumber(wDict.IS_OVERFLOW, isOverflow));
        return result;
    }
}

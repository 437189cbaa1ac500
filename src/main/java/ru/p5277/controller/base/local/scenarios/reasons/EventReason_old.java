/*
 * Fires when a device has an EXECUTE command, held as a CommandByDevice, that no scenario has
 * handled yet. The parameter value is the device id. checkState takes the commands map keyed by
 * device id, marks at most one matching command as scenario-done per call, and forces the
 * communicator. The three-argument checkState throws.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import c5277_interfaces.enums.ECommandType;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.Map;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.commands.CommandByDevice;

public class EventReason_old extends SRReason {
    private Long deviceId;

    public EventReason_old(c5277Instance _rootInst, Scenario _scenario, ScenarioParam _param) {
        super(_rootInst, _param);

        try {
            // If the value is not a number, deviceId stays null and checkState always returns
            // false.
            deviceId=Long.parseLong(_param.getValue());
        } catch (Exception ex) {ex.printStackTrace();}
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid=true;

        return valid;
    }

    public boolean checkState(long _timestamp, Map<Long, Map<Integer, Command>> _commands) {
        boolean result=false;

        if (null!=deviceId) {
            // Iterating a copy of the device's commands, while holding the lock on _commands, lets
            // the loop body change that map without disturbing the iteration.
            synchronized(_commands) {
                Map<Integer, Command> commands_=_commands.get(deviceId);
                if (null!=commands_) {
                    for (Command command: new LinkedList<>(commands_.values())) {
                        if (command instanceof CommandByDevice) {
                            if (ECommandType.EXECUTE==command.getType() && !((CommandByDevice)command).isScenarioDone()) {
                                ((CommandByDevice)command).sceanrioDone();
                                rootInst.getCommunicator().force();
                                result=true;
                                break;
                            }
                        }
                    }
                }
            }
        }


        return result;
    }

    @Override
    public Boolean checkState(long _timestamp, Calendar _calendar, StringBuilder _logSB) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}

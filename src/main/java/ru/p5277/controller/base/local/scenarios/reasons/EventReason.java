/*
 * Fires when a configured device hands over an action event of a configured type, and passes that
 * event's measures to the caller. The value "deviceId,eventType" is parsed once. A bad value marks
 * the reason incorrect: validate then returns false, checkState returns false, and reset only
 * calls the base method. Only the four-argument checkState is usable, because the three-argument
 * form throws.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import c5277_interfaces.enums.EActionEventType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.events.ActionEvent;

import java.util.Calendar;
import java.util.Map;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

public class EventReason extends SRReason {
    private Long deviceId;
    private EActionEventType eventType;
    private Scenario scenario;
    private boolean incorrect=false;

    public EventReason(c5277Instance _rootInst, Scenario _scenario, ScenarioParam _param) {
        super(_rootInst, _param);

        scenario=_scenario;
        try {
            String[] tmp=param.getValue().split(",");
            deviceId=Long.parseLong(tmp[0].trim());
            eventType=EActionEventType.fromInt(Integer.parseInt(tmp[1].trim()));
        } catch (Exception ex) {
            incorrect=true;
            _rootInst.log(ELogType.ERR, "EventReason invalid param:"+param.getValue());
        }
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid=!incorrect;

        return valid;
    }

    /**
     * Returns false for a missing or disabled device, or when pullActionEvents gives null. The
     * event's measures are copied into _eventMeasuresByMid and overwrite entries with the same id.
     */
    public Boolean checkState(long _timestamp, Calendar _calendar, Map<Integer, Object> _eventMeasuresByMid, StringBuilder _logSB) {
        if (incorrect) return false;

        boolean result=false;
        Device device=rootInst.getConfig().getProject().getDevice(deviceId);
        if (null!=device) {
            if (device.getEnabled()) {
                ActionEvent actionEvent=device.pullActionEvents(eventType);
                if (null!=actionEvent) {
                    result=true;
                    if (null!=actionEvent.getMeasures()) {
                        for (Integer measId: actionEvent.getMeasures().keySet()) {
                            _eventMeasuresByMid.put(measId, actionEvent.getMeasures().get(measId));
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

    @Override
    public void reset() {
        super.reset();
        // Calls pullActionEvents once and ignores its result, so an event handed over at reset is
        // not acted on.
        if (!incorrect) {
            Device device=rootInst.getConfig().getProject().getDevice(deviceId);
            if (null!=device) {
                device.pullActionEvents(eventType);
            }
        }
    }

}

/*
 * Fires on the controller's own connectivity, as set by the "flags,minutes" value: once offline
 * time passes a threshold in minutes, and when the communicator is back online. checkState reports
 * only changes in its result: true or false on a transition, null otherwise.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import c5277_interfaces.enums.ELogType;

import java.util.Calendar;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

public class ControllerReason extends SRReason {
    public static final String ONLINE_SIGN="O";
    public static final String OFFLINE_SIGN="F";

    private boolean onlineCheck=false;
    private boolean offlineCheck=false;
    private int offlineThreshold;
    private boolean offlineDetected=false;
    private Boolean lastResult=null;

    public ControllerReason(c5277Instance _rootInst, Scenario _scenario, ScenarioParam _param) {
        super(_rootInst, _param);

        try {
            rootInst.log("### param:"+_param.getValue());
            String[] tmp=_param.getValue().split(",");
            onlineCheck=tmp[0].contains(ONLINE_SIGN);
            offlineCheck=tmp[0].contains(OFFLINE_SIGN);
            // A parse error is only printed, which leaves both flags false and the threshold at 0.
            offlineThreshold=Integer.parseInt(tmp[1]);
        } catch (Exception ex) {ex.printStackTrace();}
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid=true;

        return valid;
    }

    @Override
    public Boolean checkState(long _timestamp, Calendar _calendar, StringBuilder _logSB) {
        boolean result=false;

        try {
            // Offline time in milliseconds is cut down to whole minutes and must exceed the
            // threshold. With a threshold of 5, 300000 ms (5 minutes) keeps waiting and 360000 ms
            // (6 minutes) triggers. Detection is recorded even without the F flag, so an online
            // event can still follow.
            if (!offlineDetected && offlineThreshold<(int)(rootInst.getCommunicator().getOfflineTime()/60000)) {
                offlineDetected=true;
                if (offlineCheck) {
                    result=true;
                }
            }

            if (onlineCheck && offlineDetected) {
                if (EState.ONLINE==rootInst.getCommunicator().getEState()) {
                    offlineDetected=false;
                    result=true;
                }

            }
        } catch (Exception ex) {rootInst.log(ELogType.ERR, ex);}

        // The first call only stores lastResult and reports nothing.
        if (null==lastResult) {
            lastResult=result;
            return null;
        }

        if (null!=lastResult) {
            if (result==lastResult) {
                return null;
            }
        }

        lastResult=result;

        return result;
    }

    @Override
    public void reset() {
        offlineDetected=false;
        // Setting lastResult to false rather than null means a true result after reset is reported
        // on the very next call.
        lastResult=false;
    }

}

/*
 * Detects that a new device-measures map has arrived and keeps the last accepted map in dms for
 * getDMs. Only the two-argument checkState is usable, because the three-argument form throws.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.local.ScenarioParam;

public class MeasuresUpdateReason extends SRReason {
    /**
     * Starts as null, so the first non-null map passed to checkState is accepted and fires.
     */
    private HashMap<Long, DeviceMeasures> dms=null;


    public MeasuresUpdateReason(c5277Instance _rootInst, ScenarioParam _param) {
        super(_rootInst, _param);
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid=true;

        return valid;
    }

    @Override
    public Boolean checkState(long _timestamp, Calendar _calendar, StringBuilder _logSB) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Fires when a different map instance arrives, or when the same-size map holds a different
     * measures object for some device; comparison is by reference, not content. A key missing from
     * _dms counts as a change.
     */
    public boolean checkState(long _execTimestamp, HashMap<Long, DeviceMeasures> _dms) {
        boolean result=false;

        // A null map never fires and leaves the stored map in place. Passing the stored instance
        // again never fires either.
        if (null!=_dms) {
            if (null==dms || dms!=_dms) {
                if (null==dms || dms.size()!=_dms.size()) {
                    dms=_dms;
                    result=true;
                } else {
                    // If every device's measures object is the same one, dms keeps the old
                    // instance, so later calls compare against it rather than the new map.
                    for (Long device_id: dms.keySet()) {
                        DeviceMeasures dm=_dms.get(device_id);
                        Map<Integer, Object> tmp=null==dm ? null : dm.getMeasures();
                        if (null==tmp || dms.get(device_id).getMeasures()!=tmp) {
                            dms=_dms;
                            result=true;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    public HashMap<Long, DeviceMeasures> getDMs() {
        return dms;
    }

}

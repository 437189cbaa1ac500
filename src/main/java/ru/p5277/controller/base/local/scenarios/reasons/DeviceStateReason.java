/*
 * Fires when any project device's data stays stale longer than a set time, or when a stale device
 * has recovered. The value "flags,minutes" selects offline (F) and online (O) events. Each call
 * scans every device that has a datashot, and locked keeps per-device times between calls.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import c5277_interfaces.enums.ELogType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

public class DeviceStateReason extends SRReason {
    public static final String ONLINE_SIGN="O";
    public static final String OFFLINE_SIGN="F";
    public static final String RESTART_SIGN="R";
    public static final long PERIOD=30000;

    private Scenario scenario;
    private boolean online;
    private boolean offline;
    private boolean restart;
    private long ttl;
    private Map<Long, Long> locked=new HashMap<>();

    public DeviceStateReason(c5277Instance _rootInst, Scenario _scenario, ScenarioParam _param) {
        super(_rootInst, _param);

        try {
            String[] tmp=_param.getValue().split(",");
            online=tmp[0].contains(ONLINE_SIGN);
            offline=tmp[0].contains(OFFLINE_SIGN);
            restart=tmp[0].contains(RESTART_SIGN);
            // Converts minutes to milliseconds, so "F,10" gives 600000. A parse failure leaves ttl
            // at 0.
            ttl=Integer.parseInt(tmp[1])*60*1000L;
        } catch (Exception ex) {ex.printStackTrace();}
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid=true;

        return valid;
    }

    @Override
    public Boolean checkState(long _timestamp, Calendar _calendar, StringBuilder _logSB) {
        Boolean result=null;

        try {
            // With ttl at 0 the result stays null rather than false. Otherwise the scan starts at
            // false, and one device's event is enough to return true.
            if (0!=ttl) {
                result=false;
                for (Device device: rootInst.getConfig().getProject().getDevices().values()) {
                    Datashot shot=device.getDatashot();
                    if (null==shot) continue;

                    // locked holds the last time each device was seen stale; offline fires only on
                    // the first stale sighting, online once the device has been back for PERIOD.
                    Long lockTimestamp=locked.get(device.getId());
                    long curTimestamp=rootInst.getCurrentTime();
                    // A zero timestamp means no data has been seen yet, and it is never treated as
                    // stale. Example: with ttl 600000 and last data at 1000, the time 601001
                    // counts as stale.
                    if (0!=shot.getLastDataTimestamp() && curTimestamp-shot.getLastDataTimestamp()>ttl) {
                        if (offline && null==lockTimestamp) {
                            result=true;
                        }
                        // Each stale sighting refreshes the lock time, so recovery is measured
                        // from the most recent one. The loop keeps going after a true result,
                        // which keeps every device's lock up to date.
                        locked.put(device.getId(), curTimestamp);
                    } else {
                        if (null!=lockTimestamp) {
                            if (curTimestamp-lockTimestamp>PERIOD) {
                                locked.remove(device.getId());
                                if (online && 0!=shot.getLastDataTimestamp()) result=true;
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {rootInst.log(ELogType.ERR, ex);}

        return result;
    }
}

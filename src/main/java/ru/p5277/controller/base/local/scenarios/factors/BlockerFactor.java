/*
 * Implements an external scenario factor that passes only while one channel of a blocker device
 * reports true. The constructor parses the parameter value once as "deviceId,channel", and each
 * isAllowed call looks the device up afresh in the project's device map, so it sees devices that
 * are present at call time. For example, the value "12, 3" gives deviceId 12 and channelNum 3.
 */
package ru.p5277.controller.base.local.scenarios.factors;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.ScenarioBlockerDevice;
import ru.p5277.controller.base.local.ScenarioParam;

public class BlockerFactor extends SExternalFactor {
    private Long deviceId = null;
    private int channelNum;

    public BlockerFactor(c5277Instance _rootInst, ScenarioParam _param) {
        super(_rootInst, _param);
        try {
            // A malformed or short value only prints the trace, leaving deviceId null and channelNum 0,
            // so isAllowed then finds no device and returns false.
            String[] tmp = _param.getValue().split(",");
            // The channel is parsed before the device id, so a bad channel also leaves deviceId
            // null.
            channelNum = Integer.parseInt(tmp[1].trim());
            deviceId = Long.parseLong(tmp[0].trim());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean validate(ScenarioParam _param) {
        final boolean valid = true;
        return valid;
    }

    public boolean isAllowed() {
        Boolean result = null;
        Device device = rootInst.getConfig().getProject().getDevices().get(deviceId);
        if (null != device && device instanceof ScenarioBlockerDevice) {
            ScenarioBlockerDevice sbd = (ScenarioBlockerDevice) device;
            result = sbd.getChannelState(channelNum);
        }
        // A missing device, a device of another type or a null channel state all count as not
        // allowed.
        return null == result ? false : result.booleanValue();
    }

}

/*
 * Handles a request that adds or replaces a scenario group. It builds the group from the request
 * body and checks that its location exists and is enabled. If the stored group with the same id is
 * equal, it answers SENSELESS and writes nothing. Otherwise it stores the group, hands the new and
 * old groups to the scenario dispatcher and marks the scenarios block as locally modified. Any
 * exception is logged and answered with FAULT.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.pp.w5277c.wprot.wPacket;

public class LocalScenarioGroupApply  extends Function {
    public LocalScenarioGroupApply(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
        super(_rootInst, _reqvPacket, _remoteAddr);
    }

    @Override
    public wPacket parse() throws Exception {
        wPacket resp_packet;
        resp_packet = new wPacket(EProtocolCode.UNSUPPORTED);

        // Checked before the try block, so a request without a session gets INVALID_SESSION and no
        // group is built.
        if(null == sessionId) return new wPacket(EProtocolCode.INVALID_SESSION);

        try {
            ScenariosBlock scBlock = rootInst.getConfig().getScenariosBlock();
            ScenarioGroup newSg = new ScenarioGroup(rootInst, reqvPacket.getBody().get(wDict.SCENARIO_GROUP));

            Location location = rootInst.getConfig().getProject().getLocations().get(newSg.getLocationId());
            // Checked before any write, so a group for a missing or disabled location leaves the
            // stored groups unchanged.
            if(null == location || location.isDisabled()) return new wPacket(EProtocolCode.ABSENT);

            ScenarioGroup sg = scBlock.getScenarioGroups().get(newSg.getId());
            if(newSg.equals(sg)) return new wPacket(EProtocolCode.SENSELESS);

            scBlock.getScenarioGroups().put(newSg.getId(), newSg);
            // The first argument is null when the new group is disabled; the second is the group
            // being replaced, null when the id was not stored before.
            rootInst.getScenarioDispatcher().addGroups(newSg.isDisabled() ? null : newSg, sg);
            scBlock.locallyModified();

            resp_packet = new wPacket(EProtocolCode.OK);
        } catch (Exception ex) {
            rootInst.log(ELogType.ERR, ex);
            resp_packet = new wPacket(EProtocolCode.FAULT);
        }
        return resp_packet;
    }
}

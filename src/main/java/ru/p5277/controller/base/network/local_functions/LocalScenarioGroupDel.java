/*
 * Handles a request that deletes a scenario group by id. The group must exist and its location
 * must exist and be enabled, otherwise the answer is ABSENT. The removal itself is left to the
 * scenarios block, whose false result is answered with NOT_EMPTY. Exceptions are logged and
 * answered with FAULT.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.pp.w5277c.wprot.wPacket;

public class LocalScenarioGroupDel extends Function {
    public LocalScenarioGroupDel(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
        super(_rootInst, _reqvPacket, _remoteAddr);
    }

    @Override
    public wPacket parse() throws Exception {
        wPacket respPacket = new wPacket(EProtocolCode.UNSUPPORTED);

        if(null == sessionId) return new wPacket(EProtocolCode.INVALID_SESSION);

        try {
            ScenarioGroup sg = rootInst.getConfig().getScenariosBlock().getScenarioGroups().get(reqvPacket.getBody().get(wDict.GROUP_ID).getLong());
            if(null == sg) return new wPacket(EProtocolCode.ABSENT);

            Location location = rootInst.getConfig().getProject().getLocations().get(sg.getLocationId());
            if(null == location || location.isDisabled()) return new wPacket(EProtocolCode.ABSENT);

            // Only a true result from removeGroup yields OK; this method changes nothing itself
            // when the result is false.
            if(rootInst.getConfig().getScenariosBlock().removeGroup(sg)) respPacket = new wPacket(EProtocolCode.OK);
            else respPacket = new wPacket(EProtocolCode.NOT_EMPTY);
        } catch (Exception ex) {
            rootInst.log(ELogType.ERR, ex);
            respPacket = new wPacket(EProtocolCode.FAULT);
        }
        return respPacket;
    }
}

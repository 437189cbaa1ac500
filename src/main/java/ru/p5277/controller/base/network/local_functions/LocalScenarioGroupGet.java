/*
 * Handles a request for the scenarios of one group. It finds the group by id and answers ABSENT
 * when the group or its location is missing, or when the location is disabled. Otherwise it
 * returns every scenario of the group in one array under the SCENARIOS key. Errors while reading
 * the request or building the answer are logged and turned into FAULT.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wPacket;

public class LocalScenarioGroupGet extends Function {
    public LocalScenarioGroupGet(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
        super(_rootInst, _reqvPacket, _remoteAddr);
    }

    @Override
    public wPacket parse() throws Exception {
        // The session check comes before the try block, so it is answered even when the body
        // cannot be read.
        if(null == sessionId) return new wPacket(EProtocolCode.INVALID_SESSION);

        wPacket respPacket;
        respPacket = new wPacket(EProtocolCode.UNSUPPORTED);

        try {
            ScenarioGroup sg = rootInst.getConfig().getScenariosBlock().getScenarioGroups().get(reqvPacket.getBody().get(wDict.GROUP_ID).getLong());
            if(null == sg) return new wPacket(EProtocolCode.ABSENT);
            Location location = rootInst.getConfig().getProject().getLocations().get(sg.getLocationId());
            if(null == location || location.isDisabled()) return new wPacket(EProtocolCode.ABSENT);

            wArray wScenarios = new wArray(wDict.SCENARIOS);
            // A group with no scenarios still gives OK, with an empty array.
            for(Scenario scenario : sg.getScenarios().values()) wScenarios.add(scenario.getWObjs());

            respPacket = new wPacket(EProtocolCode.OK);
            respPacket.getBody().add(wScenarios);
        } catch (Exception ex) {
            rootInst.log(ELogType.ERR, ex);
            respPacket = new wPacket(EProtocolCode.FAULT);
        }
        return respPacket;
    }
}

/*
 * Handles a request listing the scenario groups of one location. The location must exist and be
 * enabled. Then every stored group whose location id matches is added to one array under the
 * SCENARIO_GROUPS key. The whole group map is scanned, so the cost grows with the count of all
 * groups, not only those of this location.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wPacket;

public class LocalScenarioGroupHeaders extends Function {
    public LocalScenarioGroupHeaders(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
        super(_rootInst, _reqvPacket, _remoteAddr);
    }

    @Override
    public wPacket parse() throws Exception {
        if(null == sessionId) return new wPacket(EProtocolCode.INVALID_SESSION);

        wPacket respPacket = new wPacket(EProtocolCode.UNSUPPORTED);

        try {
            Location location = rootInst.getConfig().getProject().getLocations().get(reqvPacket.getBody().get(wDict.LOCATION_ID).getLong());
            if(null == location || location.isDisabled()) return new wPacket(EProtocolCode.ABSENT);

            wArray wScenarioGroups = new wArray(wDict.SCENARIO_GROUPS);
            for (ScenarioGroup scenarioGroup : rootInst.getConfig().getScenariosBlock().getScenarioGroups().values()) {
                // Each matching group is added through getWobj(false); a location with no groups
                // gives OK with an empty array.
                if (location.getId() == scenarioGroup.getLocationId()) wScenarioGroups.add(scenarioGroup.getWobj(false));
            }

            respPacket = new wPacket(EProtocolCode.OK);
            respPacket.getBody().add(wScenarioGroups);
        } catch (Exception ex) {
            rootInst.log(ELogType.ERR, ex);
            respPacket = new wPacket(EProtocolCode.FAULT);
        }
        return respPacket;
    }
}

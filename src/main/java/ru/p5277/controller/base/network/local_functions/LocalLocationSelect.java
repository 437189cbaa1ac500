/*
 * Lists every location of the project for a client with a valid session. Each entry is tagged with
 * the controller serial. Full data is added only to the location whose ID matches the request; if
 * none matches, the reply is just the list.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Location;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class LocalLocationSelect extends Function {
  public LocalLocationSelect(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
    super(_rootInst, _reqvPacket, _remoteAddr);
  }

  @Override
  public synchronized wPacket parse() throws Exception {
    if (null == sessionId) {
      return new wPacket(EProtocolCode.INVALID_SESSION);
    }

    long location_id = reqvPacket.getBody().get(wDict.ID).getLong();

    wPacket respPacket = new wPacket(EProtocolCode.OK);
    wArray wLocations = new wArray(wDict.LOCATIONS);

    for(Location location : rootInst.getConfig().getProject().getLocations().values()) {
      wObject wLocation = location.getWObjs();
      wLocation.add(new wNumber(wDict.SERIAL, rootInst.getConfig().getSerial().longValue()));

      // Data is attached only on an ID match; with locations 3 and 7 and a request for 7, entry 3
      // carries only its description and entry 7 also carries its data.
      if (location.getId() == location_id) {
        wLocation.add(location.getDataWObjs());
      }

      wLocations.add(wLocation);
    }

    respPacket.getBody().add(wLocations);

    return respPacket;
  }
}

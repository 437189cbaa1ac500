/*
 * Returns the current data objects of one location, looked up by the request's ID, to a client
 * with a valid session. A location that is missing or disabled gives ABSENT rather than an OK
 * reply.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Location;
import ru.pp.w5277c.wprot.wPacket;

public class LocalDataGet extends Function {
  public LocalDataGet(c5277Instance _rootInst, wPacket _requestPacket, String _remoteAddr) {
    super(_rootInst, _requestPacket, _remoteAddr);
  }

  @Override
  public synchronized wPacket parse() throws Exception {
    if (null == sessionId) {
      return new wPacket(EProtocolCode.INVALID_SESSION);
    }

    long locationId = reqvPacket.getBody().get(wDict.ID).getLong();

    Location location = rootInst.getConfig().getProject().getLocations().get(locationId);
    if ((null != location) && (!location.isDisabled())) {

      wPacket respPacket = new wPacket(EProtocolCode.OK);
      respPacket.getBody().add(location.getDataWObjs());
      return respPacket;
    } else {
      return new wPacket(EProtocolCode.ABSENT);
    }
  }
}

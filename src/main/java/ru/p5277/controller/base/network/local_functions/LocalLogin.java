/*
 * Opens a session when the request carries the controller's own serial and a byte hash equal to
 * the configured one. Every other case answers ACCESS_DENIED, with nothing saying which check
 * failed. No prior session is needed. On success the reply holds the new session ID and the
 * project's locations, each tagged with the serial.
 */
package ru.p5277.controller.base.network.local_functions;

import java.util.Arrays;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class LocalLogin extends Function {
  public LocalLogin(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
    super(_rootInst, _reqvPacket, _remoteAddr);
  }

  @Override
  public synchronized wPacket parse() throws Exception {
    // Every login attempt, failed or not, waits half a second before any check.
    Thread.sleep(500);

    Long serial = reqvPacket.getBody().get(wDict.SERIAL).getLong();
    byte[] keyHash = reqvPacket.getBody().get(wDict.HASH).getBytes();

    if ((null == serial) || (null == keyHash)) {
      return new wPacket(EProtocolCode.ACCESS_DENIED);
    }

    if ((null == rootInst.getConfig().getSerial()) || (rootInst.getConfig().getSerial().longValue() != serial.longValue())) {
      return new wPacket(EProtocolCode.ACCESS_DENIED);
    }

    if (!Arrays.equals(rootInst.getConfig().getHash(), keyHash)) {
      return new wPacket(EProtocolCode.ACCESS_DENIED);
    }

    wPacket respPacket = new wPacket(EProtocolCode.OK);
    respPacket.getBody().add(new wNumber(wDict.SESSION_ID, rootInst.getSessionManager().createSession()));

    wArray wLocations = new wArray(wDict.LOCATIONS);
    Project project = rootInst.getConfig().getProject();
    // With no project the LOCATIONS array is still sent, just empty.
    if (null != project) {
      for(Location location : project.getLocations().values()) {
        wObject wLocation = location.getWObjs();
        wLocation.add(new wNumber(wDict.SERIAL, rootInst.getConfig().getSerial().longValue()));
        wLocations.add(wLocation);
      }
    }
    respPacket.getBody().add(wLocations);

    return respPacket;
  }
}

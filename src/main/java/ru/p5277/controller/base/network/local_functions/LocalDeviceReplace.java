/*
 * Sets the place ID of a device for a client with a valid session. The device is found by ID
 * across the whole project, not within one location.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Device;
import ru.pp.w5277c.wprot.wPacket;

public class LocalDeviceReplace extends Function {
  public LocalDeviceReplace(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
    super(_rootInst, _reqvPacket, _remoteAddr);
  }

  @Override
  public synchronized wPacket parse() throws Exception {
    if (null == sessionId) {
      return new wPacket(EProtocolCode.INVALID_SESSION);
    }

    Long deviceId = reqvPacket.getBody().get(wDict.ID).getLong();
    Long placeId = reqvPacket.getBody().get(wDict.PLACE_ID).getLong();

    // Only the device ID is required; a null place ID is passed on to setPlaceId unchanged.
    if (null == deviceId) {
      return new wPacket(EProtocolCode.INVALID_PARAMS);
    }

    Device device = rootInst.getConfig().getProject().getDevice(deviceId);
    if (null == device) {
      return new wPacket(EProtocolCode.ABSENT);
    }

    device.setPlaceId(placeId);

    return new wPacket(EProtocolCode.OK);
  }
}

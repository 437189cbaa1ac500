/*
 * Sends the whole current project, as built by getWObjs(false, false), to a client with a valid
 * session. When no project is set, the call on null throws a NullPointerException, which is
 * caught, logged and answered with FAULT.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wPacket;

public class LocalProjectRead extends Function {
  public LocalProjectRead(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
    super(_rootInst, _reqvPacket, _remoteAddr);
  }

  @Override
  public wPacket parse() throws Exception {
    if (null == sessionId) {
      return new wPacket(EProtocolCode.INVALID_SESSION);
    }

    wPacket respPacket = new wPacket(EProtocolCode.UNSUPPORTED);

    try {
      respPacket = new wPacket(EProtocolCode.OK);
      respPacket.getBody().add((rootInst.getConfig().getProject().getWObjs(false, false)));
    } catch(Exception ex) {
      rootInst.log(ELogType.ERR, ex);
      respPacket = new wPacket(EProtocolCode.FAULT);
    }
    return respPacket;
  }
}

/*
 * Runs one request end to end: gets the handler from Function.get, calls parse, and turns an
 * unknown code into UNSUPPORTED and any exception into FAULT.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wPacket;

public class LocalFunctionManager {
  public static wPacket exec(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
    wPacket respPacket = null;

    try {
      Function function = Function.get(_rootInst, _reqvPacket, _remoteAddr);

      if (null != function) {
        respPacket = function.parse();
      } else {
        respPacket = new wPacket(EProtocolCode.UNSUPPORTED);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      respPacket = new wPacket(EProtocolCode.FAULT);
    }

    // The request's SN value is copied into the reply; a null reply from a handler is returned as
    // null, without it.
    if (null != respPacket) {
      respPacket.setSN(_reqvPacket.getSN());
    }

    return respPacket;
  }
}

/*
 * Replies OK to a client whose session ID was accepted, else INVALID_SESSION; the base constructor
 * has already passed that ID through aliveUpdate.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wPacket;

public class LocalEcho extends Function {
  public LocalEcho(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
    super(_rootInst, _reqvPacket, _remoteAddr);
  }

  @Override
  public synchronized wPacket parse() throws Exception {
    if (null == sessionId) {
      return new wPacket(EProtocolCode.INVALID_SESSION);
    }

    return new wPacket(EProtocolCode.OK);
  }
}

/*
 * Closes the caller's session if its ID was accepted and always answers OK after a half-second
 * wait, so a logout with a stale or missing session still succeeds.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wPacket;

public class LocalLogout extends Function {
  public LocalLogout(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
    super(_rootInst, _reqvPacket, _remoteAddr);
  }

  @Override
  public synchronized wPacket parse() throws Exception {
    Thread.sleep(500);

    if (null != sessionId) {
      rootInst.getSessionManager().closeSession(sessionId);
    }
    return new wPacket(EProtocolCode.OK);
  }
}

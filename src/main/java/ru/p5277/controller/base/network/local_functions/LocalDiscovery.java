/*
 * Answers a discovery request with the controller's serial, controller type, client port, comment,
 * start time and version. No session is needed. When no serial is configured it returns null, so
 * the manager also returns null instead of a packet.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class LocalDiscovery extends Function {
  public LocalDiscovery(c5277Instance _rootInst, wPacket _requestPacket, String _remoteAddr) {
    super(_rootInst, _requestPacket, _remoteAddr);
  }

  @Override
  public wPacket parse() throws Exception {
    if (null == rootInst.getConfig().getSerial()) {
      return null;
    }

    // Without a project or controller these defaults apply, so such a controller reports as
    // RELEASED with an empty comment.
    EControllerType type = EControllerType.RELEASED;
    String comment = "";
    if ((null != rootInst.getConfig().getProject()) && (null != rootInst.getConfig().getProject().getController())) {
      type = rootInst.getConfig().getProject().getController().getType();
      comment = rootInst.getConfig().getProject().getController().getComment();
    }

    wPacket respPacket = new wPacket(EProtocolCode.OK);
    respPacket.getBody().add(new wNumber(wDict.SERIAL, rootInst.getConfig().getSerial()));
    respPacket.getBody().add(new wNumber(wDict.TYPE_ID, type.getId()));
    respPacket.getBody().add(new wNumber(wDict.PORT, c5277Instance.CLIENT_PORT));
    respPacket.getBody().add(new wString(wDict.COMMENT, comment));
    respPacket.getBody().add(new wNumber(wDict.START, rootInst.getStartTimestamp()));
    respPacket.getBody().add(new wString(wDict.VERSION, c5277Instance.VERSION));
    // The key is included only for RELEASED controllers, which also covers the default case above.
    if (type == EControllerType.RELEASED) {
      respPacket.getBody().add(new wString(wDict.KEY, rootInst.getConfig().getKey()));
    }

    return respPacket;
  }
}

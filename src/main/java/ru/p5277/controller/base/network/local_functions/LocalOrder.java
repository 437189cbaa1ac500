/*
 * Builds an order from the request body and runs it at once, for a client with a valid session. If
 * Order.getOrder returns null, the reply is still OK and nothing runs. Any exception is logged
 * here and answered with FAULT instead of reaching the manager.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.orders.Order;
import ru.pp.w5277c.wprot.wPacket;

public class LocalOrder extends Function {
  public LocalOrder(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
    super(_rootInst, _reqvPacket, _remoteAddr);
  }

  @Override
  public wPacket parse() throws Exception {
    if (null == sessionId) {
      return new wPacket(EProtocolCode.INVALID_SESSION);
    }

    wPacket result = new wPacket(EProtocolCode.OK);
    try {
      Order order = Order.getOrder(rootInst, reqvPacket.getBody());
      if (null != order) {
        rootInst.log("Executing " + order.toString());
        order.exec();
      }
    } catch(Exception ex) {
      rootInst.log(ELogType.ERR, ex);
      result = new wPacket(EProtocolCode.FAULT);
    }

    return result;
  }
}

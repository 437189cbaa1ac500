/*
 * Turns each request into a ServerBridgeOrder queued on the root instance's communicator, instead
 * of exchanging bytes itself. communicate decodes the request data as UTF-8 text and tags it with
 * the next value of sn and the device given to setDevice. It then forces the communicator and
 * returns an IN_ORDER packet at once. setDevice must be called before communicate, or each call
 * logs an error and returns FAULT. init only stores the parameters, and connect and disconnect
 * just report OK.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.orders.ServerBridgeOrder;

public class ServerBridge extends RealInterface {
  private c5277Instance rootInst;
  /**
   * Each order takes the current value and advances it, giving 0, 1, 2 and so on per instance. An
   * instance made by createInstance starts again at 0.
   */
  private AtomicInteger sn = new AtomicInteger(0);
  private Device device;

  public ServerBridge(c5277Instance _rootInst) throws Exception {
    super(EInterfaceType.SERVER_BRIDGE, null, 300L);
    rootInst = _rootInst;
  }

  @Override
  public EProcResult init(HashMap<Integer, String> _params) {
    params = _params;
    return EProcResult.OK;
  }

  @Override
  public synchronized EProcResult connect(HashMap<Integer, String> _params) {
    return EProcResult.OK;
  }

  @Override
  public EProcResult disconnect() {
    return EProcResult.OK;
  }

  @Override
  public synchronized Packet communicate(Packet _reqvPacket, final int _expectedSize, final long _timeout, final boolean _silent) {
    if (null != device) {
      rootInst.getCommunicator().addOrder(new ServerBridgeOrder(rootInst, sn.getAndIncrement(), device, new String(_reqvPacket.getData(), StandardCharsets.UTF_8)));
      rootInst.getCommunicator().force();
      return new Packet(EProcResult.IN_ORDER);
    } else {
      rootInst.log(ELogType.ERR, toString(), "device_id is null");
      return new Packet(EProcResult.FAULT);
    }
  }

  @Override
  public ServerBridge createInstance() throws Exception {
    ServerBridge result = new ServerBridge(rootInst);
    result.init(params);
    return result;
  }

  public void setDevice(Device _device) {
    device = _device;
  }

  @Override
  public String toString() {
    return super.toString();
  }
}

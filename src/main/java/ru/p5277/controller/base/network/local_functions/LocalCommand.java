/*
 * Queues or cancels a client command on one channel of an enabled device, after a session check.
 * The device is looked up only within the location named in the request. A missing location, or a
 * missing or disabled device, gives ABSENT.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.commands.Command;
import ru.pp.w5277c.wprot.wPacket;

public class LocalCommand extends Function {
  public LocalCommand(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
    super(_rootInst, _reqvPacket, _remoteAddr);
  }

  @Override
  public wPacket parse() throws Exception {
    wPacket respPacket = null;

    if (null == sessionId) {
      return new wPacket(EProtocolCode.INVALID_SESSION);
    }

    long locationId = reqvPacket.getBody().get(wDict.LOCATION_ID).getLong();
    ECommandType ect  = ECommandType.fromInt(reqvPacket.getBody().get(wDict.TYPE_ID).getInteger());
    long deviceId = reqvPacket.getBody().get(wDict.DEVICE_ID).getLong();
    int channelNum = reqvPacket.getBody().get(wDict.NUM).getInteger();
    // PARAM arrives as a hex string and is turned into the raw bytes the command carries.
    byte[] param = Utils.parseHexBinary(reqvPacket.getBody().get(wDict.PARAM).getString());

    Location location = rootInst.getConfig().getProject().getLocations().get(locationId);

    if (null == location) {
      return new wPacket(EProtocolCode.ABSENT);
    }

    Device device = location.getDevices().get(deviceId);

    if ((null == device) || (device.getEnabled() == false)) {
      return new wPacket(EProtocolCode.ABSENT);
    }

    if (ECommandType.CANCEL == ect) {
      // A cancel is ignored for the device with vendor 0 and device ID 1; for any other device the
      // channel number is passed to its command container's cancel.
      if ((0 != device.getVendorId()) || (1 != device.getDeviceId())) {
        device.getCommandsContainer().cancel(channelNum);
      }
    } else {
      Command command = new Command(rootInst, ECommandSource.CLIENT, ect, deviceId, channelNum, param, System.currentTimeMillis());

      // EXECUTE commands for vendor 0, device 1 go to the scenario dispatcher instead of the
      // device; every other command is queued on the device and an inquiry is then requested.
      if ((0 == device.getVendorId()) && (1 == device.getDeviceId()) &&
          (ECommandType.EXECUTE == command.getType())) {
        rootInst.getScenarioDispatcher().add_command(command);
      } else {
        device.addCommand(command);
        device.inquiryRequest(false);
      }
    }
    respPacket = new wPacket(EProtocolCode.OK);

    return respPacket;
  }
}

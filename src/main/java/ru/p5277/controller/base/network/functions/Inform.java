/*
 * Applies a server inform request to the controller: a controller type change, project and
 * scenario timestamps, a license, orders to run and per-device commands. parse() handles the
 * optional body keys in a fixed order. Commands are first grouped by device across all locations
 * and sorted by timestamp, then handed to the matching devices of the current project. Any
 * exception turns the reply into FAULT, but steps completed before it stay applied.
 */
package ru.p5277.controller.base.network.functions;

import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.orders.Order;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class Inform extends Function
{
    public Inform(c5277Instance _rootInst, wPacket _reqvPacket)
    {
        super(_rootInst, _reqvPacket);
    }
    
    @Override
    public wPacket parse() throws Exception
    {
        // The answer stays OK unless an exception is caught below.
        wPacket   result = new wPacket(EProtocolCode.OK);

        try
        {
            wObject body = reqvPacket.getBody();
            if (body.contains(wDict.TYPE_ID))
            {
                EControllerType newEct = EControllerType.fromInt(body.get(wDict.TYPE_ID).getInteger());
                // With no project loaded the current type is taken as RELEASED, so a RELEASED
                // value then causes neither a change nor a reset.
                EControllerType oldEct = null == rootInst.getConfig().getProject() ? EControllerType.RELEASED : rootInst.getConfig().getProject().getController().getType();
                if (newEct != oldEct)
                {
                    rootInst.log(ELogType.INF, "Controller type changed:" + oldEct + "->" + newEct);
                    // Only a change to RELEASED resets the configuration; other changes are just
                    // logged.
                    if (EControllerType.RELEASED == newEct)
                    {
                        rootInst.getConfig().reset();
                    }
                }
            }
            if (body.contains(wDict.PROJECT_TIMESTAMP))
            {
                rootInst.getCommunicator().setServerProjectTimestamp(body.get(wDict.PROJECT_TIMESTAMP).getLong());
            }
            if (body.contains(wDict.SCENARIOS_TIMESTAMP))
            {
                rootInst.getCommunicator().setServerScenariosTimestamp(body.get(wDict.SCENARIOS_TIMESTAMP).getLong());
            }
            // The license is stored with the project timestamp, so it is ignored when no project
            // is loaded.
            if (reqvPacket.getBody().contains(wDict.LICENSE) && null != rootInst.getConfig().getProject())
            {
                rootInst.getConfig().setLicense((byte[])reqvPacket.getBody().get(wDict.LICENSE).getValue(), rootInst.getConfig().getProject().getTimestamp());
            }
            if (reqvPacket.getBody().contains(wDict.ORDERS))
            {
                wArray wOrders = (wArray)reqvPacket.getBody().get(wDict.ORDERS);
                // Orders run synchronously in list order; an item for which getOrder returns null
                // is skipped.
                for (wObject wOrder : wOrders.getItems())
                {
                    Order order = Order.getOrder(rootInst, wOrder);
                    if (null != order)
                    {
                        rootInst.log("Executing " + order.toString());
                        order.exec();
                    }
                }
            }

            if (reqvPacket.getBody().contains(wDict.LOCATIONS))
            {
                // Keyed by device id, so a device listed under several locations collects all its
                // commands in one list.
                HashMap<Long, LinkedList<Command>> commandsByDeviceId = new HashMap();

                wArray wLocations = (wArray) reqvPacket.getBody().get(wDict.LOCATIONS);

                for (wObject wLocation : wLocations.getItems())
                {
                    if (wLocation.contains(wDict.DEVICES))
                    {
                        for (wObject wDevice : wLocation.get(wDict.DEVICES).getItems())
                        {
                            long deviceId = wDevice.get(wDict.ID).getLong();
                            wArray wCommands = (wArray) wDevice.get(wDict.COMMANDS);

                            LinkedList<Command> commands = commandsByDeviceId.get(deviceId);
                            if (null == commands)
                            {
                                commands = new LinkedList();
                                commandsByDeviceId.put(deviceId, commands);
                            }

                            for (wObject wCommand : wCommands.getItems())
                            {
                                Command command = new Command(rootInst, wCommand);
                                
                                rootInst.log(ELogType.DBG, "InformRequest", "devId:" + deviceId + ", command:" + command.toString());
                                
                                commands.add(command);
                            }
                            // The list is sorted again after each device entry, so commands from
                            // later locations also end up in timestamp order: adding 30 and 10
                            // gives [10, 30], and a later 20 gives [10, 20, 30].
                            Collections.sort(commands, new Comparator<Command>()
                            {
                                @Override
                                public int compare(Command item1, Command item2)
                                {
                                    return Long.compare(item1.getTimestamp(), item2.getTimestamp());
                                }
                            });
                        }
                    }
                }

                // Commands are parsed even without a project, but they are then dropped with an
                // error log.
                if (null != rootInst.getConfig().getProject())
                {
                    for (Long deviceId : commandsByDeviceId.keySet())
                    {
                        Device device = rootInst.getConfig().getProject().getDevices().get(deviceId);
                        if (null != device)
                        {
                            LinkedList<Command> commands = commandsByDeviceId.get(deviceId);
                            if (!commands.isEmpty())
                            {
                                LinkedList<Command> commandsForSd = new LinkedList();
                                
                                // The commands are added while holding the lock on the device's
                                // command container. The same pass picks out EXECUTE commands when
                                // the device has vendor id 0 and device id 1.
                                synchronized (device.getCommandsContainer())
                                {
                                    device.addCommands(commands);
                                    for (Command command : commands)
                                    {
                                        if ((  0 == device.getVendorId() 
                                            && 1 == device.getDeviceId())
                                            && ECommandType.EXECUTE == command.getType())
                                        {
                                            commandsForSd.add(command);
                                        }
                                    }
                                }
                                // Called outside the lock, possibly with an empty list when the
                                // device does not match.
                                rootInst.getScenarioDispatcher().add_commands(commandsForSd);
                                // Runs once for each known device that received at least one
                                // command.
                                device.inquiryRequest(false);
                            }
                        }
                        else
                        {
                            rootInst.log(ELogType.ERR, "!!! Inform function, parsing command failure - device is null<" + " device_id:" + deviceId);
                        }
                    }
                }
                else
                {
                    rootInst.log(ELogType.ERR, "!!! Inform function, parsing command failure - project is null");
                }
            }            
            
            // Reached only when every step above succeeded; an exception skips it.
            rootInst.getCommunicator().force();
        }
        catch (Exception ex)
        {
            // Exceptions are caught here, so FunctionManager's FAULT path is never reached from
            // this handler. Orders already executed and commands already added are not undone.
            rootInst.log(ELogType.ERR, ex);
            result = new wPacket(EProtocolCode.FAULT);
        }
        
        return result;
    }
}

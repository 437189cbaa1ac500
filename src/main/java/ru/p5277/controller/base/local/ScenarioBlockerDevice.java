/*
 * Keeps an on/off flag per channel as a virtual device and changes it through commands. The flags
 * are saved to storage and reported as measures. The flag map is loaded from storage the first
 * time an inquiry or a command needs it. Each command then updates the map, is passed to the
 * parent device and rewrites the stored list of channels that are on. An inquiry turns the current
 * map into a datashot with one boolean measure per known channel.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.ENetworkStatus;

import java.util.Collection;
import java.util.HashMap;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.local.commands.Command;
import ru.pp.w5277c.wprot.wObject;

public class ScenarioBlockerDevice extends Device {
    /**
     * The storage key is this name plus "_0x" and the device id in hex, so each blocker device
     * keeps its own list.
     */
    private static final String VAR_NAME        = "channel_states";

    /**
     * Stays null until first use, so getChannelState returns null for every channel before any
     * inquiry or command.
     */
    private HashMap<Integer, Boolean> channelStates = null;

    public ScenarioBlockerDevice(c5277Instance _rootInst, Project _project, Location _location, wObject _wObj, HashMap<String, Device> _pnps) throws Exception {
        super(_rootInst, _project, _location, _wObj, _pnps);
    }

    @Override
    public void inquiryRequest(boolean _frequent) {
        if(null==channelStates) {
            initChannelStates();
        }

        Datashot datashot=new Datashot(rootInst);
        datashot.setNetworkStatus(ENetworkStatus.OK);

        // Номер канала кладется в старший байт идентификатора измерения
        for(int key:channelStates.keySet()) {
            Boolean state=channelStates.get(key);
            // A null flag counts as off; channel 3, for example, gives the CNTR_PORT id plus
            // 3<<24, which is 50331648.
            datashot.getMeasures().put(EMeasureType.CNTR_PORT.getId() + (key<<24), null!=state && state);
        }
        setDatashot(datashot);
        rootInst.getCommunicator().force();
    }

    @Override
    public void addCommands(Collection<Command> _commands) {
        // Each command goes through addCommand, so the state is saved once per command.
        for(Command command:_commands) {
            addCommand(command);
        }
    }

    @Override
    public void addCommand(Command _command) {
        if(null==channelStates) {
            initChannelStates();
        }

        Boolean oldState=channelStates.get(_command.getChannelNum());
        // Any command type not handled below leaves this false, so the channel is turned off.
        boolean newState=false;
        switch(_command.getType()) {
            case TURN_ON:
                newState=true;
                break;

            case TURN_OFF:
                newState=false;
                break;

            case SWITCH:
                // An unknown (null) channel counts as off, so SWITCH turns it on.
                newState=null==oldState || !oldState;
                break;

            default:
        }
        channelStates.put(_command.getChannelNum(), newState);
        // The result is set before the parent gets the command, whatever its type.
        _command.setResult(true); // В любом случае выполнено
        super.addCommand(_command);

        // Сохранение
        try {
            // Only channels that are on are written, e.g. channels 1 and 4 give "1,4"; after a
            // reload, off channels are simply absent and read as off.
            StringBuilder sb=new StringBuilder();
            // Включенные блокеры
            for(int key:channelStates.keySet()) {
                Boolean state=channelStates.get(key);
                if(null!=state && state) {
                    sb.append(key).append(",");
                }
            }
            if(0!=sb.length()) {
                // Drops the trailing comma; with no channel on, an empty string is stored.
                sb.deleteCharAt(sb.length()-1);
            }
            rootInst.getStorage().writeVar(VAR_NAME + "_0x" + Utils.Long2Hex(id), sb.toString());

        }
        catch(Exception ex) {
            // A storage failure is only logged, and the in-memory state keeps the new value.
            rootInst.log(ELogType.ERR, ex);
        }
    }

    /**
     * Replaces the map before reading, so a bad entry partway through the stored list leaves only
     * the channels parsed before it.
     */
    private synchronized void initChannelStates() {
        this.channelStates=new HashMap<>();

        try {
            String states=rootInst.getStorage().readVar(VAR_NAME + "_0x" + Utils.Long2Hex(id));
            if(null != states && !states.isEmpty()) {
                for(String key:states.split(",")) {
                    this.channelStates.put(Integer.parseInt(key), true);
                }
            }
        }
        catch(Exception ex) {
            rootInst.log(ELogType.ERR, ex);
        }
    }

    public Boolean getChannelState(int _channelNum) {
        return null==channelStates ? null : channelStates.get(_channelNum);
    }
}

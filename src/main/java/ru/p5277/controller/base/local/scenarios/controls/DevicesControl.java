/*
 * Turns a scenario parameter into device commands and queues them on the matching devices when the
 * rule is ordered. The constructor fills deviceIds and a list of stored commands from the
 * parameter text. order walks that list, stamps each command with the calendar time, queues it on
 * its device, calls the device's inquiryRequest, and appends the command text to the caller's
 * builder. For set-value and set-power commands, the payload is first run through putKeywords, and
 * a new CommandByScenario carrying the filled-in text is queued in place of the stored one.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.commands.CommandByScenario;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureCondition;

public class DevicesControl extends SRControl {

    /**
     * Date patterns for the time keywords in putKeywords. For example, 9 seconds past 14:05 gives
     * TIME "14:05:09" and SHORT_TIME "14:05".
     */
    private static final String DATETIME = "HH:mm:ss dd.MM.yyyy";
    private static final String DATE = "dd.MM.yyyy";
    private static final String TIME = "HH:mm:ss";
    private static final String SHORT_TIME = "HH:mm";

    /**
     * Holds every device id named in the parameter, including devices listed with no commands.
     * deviceContains reads it.
     */
    private HashSet<Long> deviceIds = new HashSet<>();
    /**
     * Holds the commands in parameter order. order queues these same objects directly for types
     * other than set-value and set-power.
     */
    private LinkedList<Command> commands = new LinkedList<>();

    private Scenario scenario;

    /**
     * Parameter format: whitespace-separated groups of the form "deviceId,cmd,cmd…". Each cmd is
     * "channel->typeCode" with an optional "|hex" payload. For example, "12,3->5|0A1B 40" gives
     * device 12 with one command on channel 3, of type ECommandType.fromInt(5), with its payload
     * from Utils.parseHexBinary("0A1B"). Device 40 gets no commands. The first parse error is
     * logged and ends parsing, so groups parsed before it are kept.
     */
    public DevicesControl(c5277Instance _rootInst, Scenario _scenario, ScenarioParam _param) {
        super(_rootInst, _param);
        scenario = _scenario;
        try {
            // The trim stops leading whitespace from producing an empty first token. An empty
            // value still yields one empty token, which fails parseLong and is logged.
            String[] device_parts = _param.getValue().trim().split("\\s+");
            for (String device_part : device_parts) {
                String tmp[] = device_part.split(",");
                long device_id = Long.parseLong(tmp[0]);
                // The id is added before its commands are parsed, so it stays in deviceIds even if
                // one of its commands fails to parse.
                deviceIds.add(device_id);
                for (int part_num = 1; part_num < tmp.length; part_num++) {
                    String[] command_parts = tmp[part_num].split("\\|");
                    String channel_type[] = command_parts[0].split("->");
                    int channel_num = Integer.parseInt(channel_type[0]);
                    ECommandType ect = ECommandType.fromInt(Integer.parseInt(channel_type[1]));
                    // A command written without "|" gets a null payload.
                    commands.add(new CommandByScenario(
                            _rootInst,
                            ect,
                            device_id,
                            channel_num,
                            (1 == command_parts.length) ? null : Utils.parseHexBinary(command_parts[1]), _scenario));
                }
            }
        } catch (Exception ex) {
            _rootInst.log(ELogType.ERR, ex);
        }
    }

    public boolean validate(ScenarioParam _param) {
        boolean valid = true;
        return valid;
    }

    @Override
    public boolean order(c5277Instance _rootInst, Calendar _calendar, StringBuilder _sb) {
        boolean result = false;
        if (!commands.isEmpty()) {
            for (Command command : commands) {
                Device device = _rootInst.getConfig().getProject().getDevice(command.getDeviceId());
                if (_rootInst.isScenariosLogging()) {
                    _rootInst.log("^^^Add scenario list command execute for device:" + device);
                }
                if (null != device) {
                    // The timestamp goes on the stored command, also in the branch that queues a
                    // copy.
                    command.setTimestamp(_calendar.getTimeInMillis());
                    if (ECommandType.SET_VALUE == command.getType() || ECommandType.SET_POWER == command.getType()) {
                        try {
                            // With a null payload, the UTF-8 decode throws. The same happens when
                            // the location lookup in putKeywords fails. Either exception is logged
                            // here and that command is not queued, but the steps after this block
                            // still run for it.
                            String parameter = putKeywords(_rootInst, scenario, new String(command.getParam(), "UTF-8"));
                            device.getCommandsContainer().add(
                                    new CommandByScenario(_rootInst,
                                            command.getType(),
                                            command.getDeviceId(),
                                            command.getChannelNum(),
                                            parameter.getBytes("UTF-8"),
                                            scenario));
                        } catch (Exception ex) {
                            _rootInst.log(ex);
                        }
                    } else {
                        device.getCommandsContainer().add(command);
                    }
                    // The stored command is reused on every order, so any earlier result is
                    // cleared each time it is queued.
                    command.setResult(null);
                    device.inquiryRequest(false, true);
                    _sb.append(command.toString());
                    _sb.append(",");
                }
            }
            // Removes the trailing comma after the last appended command.
            if (0 != _sb.length()) {
                _sb.deleteCharAt(_sb.length() - 1);
            }
            result = true;
        }
        return result;
    }

    /**
     * Builds a map of keywords to values, lets the scenario's first MeasureCondition rewrite the
     * raw text, then replaces every keyword left in the result. If there is no MeasureCondition,
     * or it throws, the raw text is used as is.
     */
    private String putKeywords(c5277Instance _rootInst, Scenario _scenario, String _rawValue) {
        String result = _rawValue;
        Map<String, String> keywords = new HashMap<>();
        keywords.put("^LOCATION^", _rootInst.getConfig().getProject().getLocations().get(_scenario.getScenarioGroup().getLocationId()).getName());
        // The time comes from the instance's current time, not from the calendar passed to order.
        Date date = new Date(_rootInst.getCurrentTime());
        keywords.put("^DATETIME^", new SimpleDateFormat(DATETIME).format(date));
        keywords.put("^DATE^", new SimpleDateFormat(DATE).format(date));
        keywords.put("^TIME^", new SimpleDateFormat(TIME).format(date));
        keywords.put("^SHORTTIME^", new SimpleDateFormat(SHORT_TIME).format(date));
        try {
            for (ScenarioRule condition : _scenario.getRulesByGroup(EScenarioGroup.CONDITION)) {
                if (condition instanceof MeasureCondition) {
                    // Only the first MeasureCondition is used. It receives the raw text and the
                    // keyword map.
                    result = ((MeasureCondition) condition).text_update(_rootInst, _rawValue, keywords);
                    break;
                }
            }
        } catch (Exception ex) {
            _rootInst.log(ELogType.ERR, ex);
        }
        // HashMap iteration order is not fixed, so the keywords are replaced in no set order. A
        // null value makes replace throw; that keyword is logged and left in the text.
        for (String key : keywords.keySet()) {
            try {
                result = result.replace(key, keywords.get(key));
            } catch (Exception ex) {
                _rootInst.log(toString() + " invalid keyword:" + key);
            }
        }
        return result;
    }

    public boolean deviceContains(long _deviceId) {
        return deviceIds.contains(_deviceId);
    }
}

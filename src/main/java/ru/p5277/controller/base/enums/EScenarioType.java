/*
 * Lists every scenario step type. Each constant carries its own id and the id of its
 * EScenarioGroup, noted by the group comments above each block. Ids do not follow declaration
 * order and skip 3 and 35. fromInt resolves ids through a map built at class load and falls back
 * to UNSOPPORTED.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EScenarioType implements Comparable<EScenarioType>{
    // Reason group
    TIME_REASON(1, 1),
    RANDOM_REASON(4, 1),
    CONTROLLER_REASON(15, 1),
    DEVICE_REASON(16, 1),
    EVENT_REASON(19, 1),
    INT_EXEC_REASON(20, 1),
    PHRASE_REASON(21, 1),
    MEASURES_UPDATE_REASON(22, 1),
    START_SCENARIO_GROUP(26, 1),
    STOP_SCENARIO_GROUP(27, 1),
    // External factors group
    NO_FACTOR(28, 6),
    BLOCKER_FACTOR(29, 6),
    // Period group
    ALWAYS_PERIOD(5, 2),
    AT_TIME_PERIOD(36, 2),
    SIMPLE_PERIOD(6, 2),
    CRONTAB_PERIOD(7, 2),
    AFTER_PERIOD(30, 2),
    // Contition group
    NO_CONDITION(23, 5),
    MEASURES_CONDITION_OR(2, 5),
    MEASURES_CONDITION_AND(14, 5),
    SCRIPT_CONDITION(33, 5),
    // Trigger group
    NO_TRIGGER(31, 7),
    COMMON_TRIGGER(32, 7),
    // Inform group
    NOBODY_INFORM(8, 3),
    ONLY_ME_INFORM(9, 3),
    GROUP_INFORM(10, 3),
    EVERYBODY_INFORM(11, 3),
    SCRIPT_INFORM(34, 3),
    //Control group
    NO_CONTROL(12, 4),
    DEVICES_CONTROL(13, 4),
    SCENARIOS_EXEC_CONTROL(17, 4),
    SCENARIOS_STOP_CONTROL(18, 4),
    SHELL_EXEC_CONTROL(24, 4),
    EXTERNAL_SCENARIO_EXEC(25, 4),
    /**
     * Id 0 and group 0 mark the fallback constant.
     */
    UNSOPPORTED(0, 0);

    private int id;
    private int groupId;

    private static final Map<Integer, EScenarioType> ids;

    static {
        // Ids must stay unique: a repeated id would overwrite the earlier constant in the map, and
        // fromInt would return only the later one.
        ids = new HashMap<>();
        for (EScenarioType type : EScenarioType.values()) {
            ids.put(type.getId(), type);
        }
    }

    EScenarioType(int _id, int _groupId) {
        id = _id;
        groupId = _groupId;
    }

    public int getId() { return id; }

    /**
     * Returns the group id, which EScenarioGroup.fromInt can resolve. For example, DEVICES_CONTROL
     * gives 4, which is CONTROL.
     */
    public int getGroupId() { return groupId; }

    /**
     * Unknown ids such as 3 or 35 give UNSOPPORTED, whose getId is 0.
     */
    static public EScenarioType fromInt(int _id) {
        EScenarioType result = ids.get(_id);

        if(null == result) {
            result = UNSOPPORTED;
        }

        return result;
    }
}

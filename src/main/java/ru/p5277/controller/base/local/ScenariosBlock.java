/*
 * Holds the full set of scenario groups with a timestamp. A block parsed from incoming data is
 * merged into the running block by apply. apply replaces each changed group, removes groups that
 * are gone and reports every start or stop to the scenario dispatcher as a pair of new group and
 * old group. A negative timestamp marks a local edit, and it is set when a group is removed here.
 * reset and resetTriggersByControlDevice reset scenarios in place. disable asks every group to
 * stop.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;

import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.enums.EScenarioGroupState;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.controls.DevicesControl;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class ScenariosBlock {
    private c5277Instance rootInst;

    /**
     * A positive value is a server timestamp, and a negative value is minus the time of a local
     * change.
     */
    private long                                timestamp=0;
    private ProjectItemsContainer<ScenarioGroup> scenarioGroups;

    /**
     * False for a block made by the one-argument constructor and true for one parsed from data.
     */
    private boolean enabled=false;

    public ScenariosBlock(c5277Instance _rootInst) {
        rootInst=_rootInst;
        scenarioGroups = new ProjectItemsContainer<>(_rootInst);
    }

    public ScenariosBlock(c5277Instance _rootInst, wObject _wObj) throws Exception {
        rootInst=_rootInst;

        // Without a TIMESTAMP key the block has no groups but is still enabled.
        if(_wObj.contains(wDict.TIMESTAMP)) {
            timestamp=_wObj.get(wDict.TIMESTAMP).getLong();
            scenarioGroups =ScenarioGroup.parse(_rootInst, _wObj);
        }
        else {
            scenarioGroups = new ProjectItemsContainer<>(_rootInst);
        }

        enabled=true;
    }

    /**
     * Called on the incoming block with the running block as argument; returns true if any group
     * was added, replaced or removed.
     */
    public boolean apply(ScenariosBlock _actualScenariosBlock) throws Exception {
        boolean modified=false;

        // Добавление/изменение групп сценариев
        for (ScenarioGroup newScenarioGroup : scenarioGroups.values()) {
            ScenarioGroup actualScenarioGroup= _actualScenariosBlock.getScenarioGroups().get(newScenarioGroup.getId());
            // equals returns false for a null group, so groups new to the running block are added
            // here.
            if(!newScenarioGroup.equals(actualScenarioGroup)) {
                _actualScenariosBlock.getScenarioGroups().put(newScenarioGroup.getId(), newScenarioGroup);
                // Если группа выключена ее подавать на исполнение не обязательно(но обязательно в случае остановки имеющейся)
                rootInst.getScenarioDispatcher().addGroups(newScenarioGroup.isDisabled() ? null : newScenarioGroup, actualScenarioGroup);
                modified=true;
            }
        }

        // Удаление несуществующих групп сценариев
        for(ScenarioGroup actualScenarioGroup: new LinkedList<>(_actualScenariosBlock.getScenarioGroups().values())) {
            ScenarioGroup newScenarioGroup= scenarioGroups.get(actualScenarioGroup.getId());
            if(null==newScenarioGroup) {
                rootInst.getScenarioDispatcher().addGroups(null, actualScenarioGroup);
                _actualScenariosBlock.getScenarioGroups().remove(actualScenarioGroup.getId());
                modified=true;
            }
        }

        // The incoming timestamp is taken even when nothing changed.
        _actualScenariosBlock.setTimestamp(timestamp);
        return modified;
    }

    public void reset() {
        // Copies are looped over so a reset can run while the containers change.
        for(ScenarioGroup scenarioGroup: new LinkedList<>(scenarioGroups.values())) {
            for(Scenario scenario:scenarioGroup.getScenariosCopy()) {
                scenario.reset();
            }
        }
    }

    public void resetTriggersByControlDevice(long _deviceId) {
        for(ScenarioGroup scenarioGroup: new LinkedList<>(scenarioGroups.values())) {
            for(Scenario scenario:scenarioGroup.getScenariosCopy()) {
                boolean contains=false;
                // The first DevicesControl rule that references the device is enough, so the loop
                // stops there.
                for(ScenarioRule rule:scenario.getRulesByGroup(EScenarioGroup.CONTROL)) {
                    if(rule instanceof DevicesControl && ((DevicesControl)rule).deviceContains(_deviceId)) {
                        contains|=true;
                        break;
                    }
                }
                if(contains) {
                    scenario.reset();
                }
            }
        }
    }

    public boolean equals(ScenariosBlock _scenarioBlock) throws Exception {
        boolean equal=true;

        // A null block is never equal.
        if(null != _scenarioBlock) {
            equal&=scenarioGroups.equals(_scenarioBlock.getScenarioGroups());
        }
        else {
            equal=false;
        }
        return equal;
    }

    public wObject getWObjs() throws Exception {
        wObject result=new wObject(wDict.SCB);
        result.add(new wNumber(wDict.TIMESTAMP, timestamp));

        wArray wScenarioGroups=new wArray(wDict.SCENARIO_GROUPS);
        for(ScenarioGroup scenarioGroup:new LinkedList<>(scenarioGroups.values())) {
            wScenarioGroups.add(scenarioGroup.getWObjs());
        }
        result.add(wScenarioGroups);
        return result;
    }

    public boolean removeGroup(ScenarioGroup _sg) throws Exception {
        // Если группа не пустая не удаляем
        if(!_sg.getScenarios().isEmpty()) return false;

        scenarioGroups.remove(_sg.getId());
        // The dispatcher gets the removed group as the old group, so it can stop it.
        rootInst.getScenarioDispatcher().addGroups(null, _sg);
        locallyModified();
        return true;
    }

    public void locallyModified() throws Exception {
        // Отрицательная метка времени означает локальное изменение
        timestamp=rootInst.getCurrentTime()*-1;
        rootInst.getConfig().save();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long _timestamp) {
        // A local negative timestamp is lower than any positive server one, so this warning fires
        // only when a positive local value is replaced by a smaller one.
        if(timestamp>_timestamp) {
            rootInst.log(ELogType.WRN, "ScenarioBlock local timestamp > server timestamp:" + _timestamp  + "->" + timestamp);
        }
        timestamp=_timestamp;
    }

    public ProjectItemsContainer<ScenarioGroup> getScenarioGroups() {
        return scenarioGroups;
    }

    public void disable() {
        for(ScenarioGroup scenarioGroup: scenarioGroups.values()) {
            // Every group is marked for stopping before the dispatcher is forced, and only then is
            // the block marked disabled.
            scenarioGroup.setState(EScenarioGroupState.STOP_REQUEST);
        }
        rootInst.getScenarioDispatcher().force();
        enabled=false;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    @Override
    public String toString() {
        // The absolute value turns a local-change mark back into a time, and that time is tagged
        // "[locally modified]".
        return getClass().getSimpleName() + " " + Utils.Timestamp2Str(Math.abs(timestamp)) + (timestamp<0 ? " [locally modified]" : "") + ", items:" + Integer.toString(scenarioGroups.size());
    }
}

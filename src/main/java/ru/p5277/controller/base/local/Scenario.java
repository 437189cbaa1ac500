/*
 * Models one scenario of a scenario group, built from a wObject. The constructor reads the
 * disabled flag, name, comment and params, then turns each param into a rule through the factory
 * for the param type's group. Rules are kept by param id and can be fetched by group or reset
 * together. Only the fields and params are serialized, so rules are always rebuilt from params.
 * The scenario also keeps the last two DeviceMeasures maps passed to updateDMs.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.enums.ELogType;

import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.enums.EScenarioType;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.conditions.SRCondition;
import ru.p5277.controller.base.local.scenarios.controls.SRControl;
import ru.p5277.controller.base.local.scenarios.factors.SExternalFactor;
import ru.p5277.controller.base.local.scenarios.informs.SRInform;
import ru.p5277.controller.base.local.scenarios.periods.SRPeriod;
import ru.p5277.controller.base.local.scenarios.reasons.SRReason;
import ru.p5277.controller.base.local.scenarios.triggers.SRTrigger;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Scenario extends ProjectItem<Scenario> {
    private ScenarioGroup scenarioGroup;
    private boolean disabled;
    private String name;
    private String comment;
    private ProjectItemsContainer<ScenarioParam> params;
    private HashMap<Long, ScenarioRule> rules = new HashMap<>();
    private HashMap<Long, DeviceMeasures> oldDMs = null;
    private HashMap<Long, DeviceMeasures> dms = null;

    public Scenario(c5277Instance _rootInst, ScenarioGroup _scenarioGroup, wObject _wObj) throws Exception {
        // The project is passed as null, so getProject() returns null for scenarios; the group is
        // held in scenarioGroup instead.
        super(_rootInst, null, _wObj);
        this.scenarioGroup = _scenarioGroup;
        this.disabled = _wObj.get(wDict.DISABLED).getBoolean();
        this.name = _wObj.get(wDict.NAME).getString();
        this.comment = _wObj.get(wDict.COMMENT).getString();
        this.params = ScenarioParam.parse(_rootInst, _wObj, this);
        // ищем группы с правилами, построчно
        for (ScenarioParam param : params.values()) {
            if (EScenarioGroup.REASON.getId() == param.getType().getGroupId()) {
                SRReason reason = SRReason.get(_rootInst, this, param);
                if (null != reason)
                    rules.put(param.getId(), reason);
            }
            if (EScenarioGroup.EXTERNAL_FACTORS.getId() == param.getType().getGroupId()) {
                SExternalFactor externalFactor = SExternalFactor.get(_rootInst, param);
                if (null != externalFactor)
                    rules.put(param.getId(), externalFactor);
            }
            if (EScenarioGroup.PERIOD.getId() == param.getType().getGroupId()) {
                SRPeriod period = SRPeriod.get(_rootInst, param);
                if (null != period)
                    rules.put(param.getId(), period);
            }
            if (EScenarioGroup.CONDITION.getId() == param.getType().getGroupId()) {
                SRCondition condition = SRCondition.get(_rootInst, this, param);
                if (null != condition)
                    rules.put(param.getId(), condition);
            }
            if (EScenarioGroup.TRIGGER.getId() == param.getType().getGroupId()) {
                SRTrigger trigger = SRTrigger.get(_rootInst, param);
                if (null != trigger)
                    rules.put(param.getId(), trigger);
            }
            if (EScenarioGroup.INFORM.getId() == param.getType().getGroupId()) {
                SRInform inform = SRInform.get(_rootInst, param);
                if (null != inform)
                    rules.put(param.getId(), inform);
            }
            if (EScenarioGroup.CONTROL.getId() == param.getType().getGroupId()) {
                SRControl control = SRControl.get(_rootInst, this, param);
                if (null != control)
                    rules.put(param.getId(), control);
            }
        }
    }

    /**
     * A later scenario with a duplicate id replaces an earlier one in the result.
     */
    public static ProjectItemsContainer parse(c5277Instance _rootInst, wObject _wObj, ScenarioGroup _scenarioGroup) throws Exception {
        ProjectItemsContainer<Scenario> result = new ProjectItemsContainer<>(_rootInst);
        for (wObject wItem : _wObj.get(wDict.SCENARIOS).getItems()) {
            Scenario item = new Scenario(_rootInst, _scenarioGroup, wItem);
            result.put(item.getId(), item);
        }
        return result;
    }

    @Override
    public wObject getWObjs() throws Exception {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, id));
        result.add(new wNumber(wDict.DISABLED, disabled));
        result.add(new wString(wDict.NAME, name));
        result.add(new wString(wDict.COMMENT, comment));
        wArray wParams = new wArray(wDict.PARAMS);
        for (ScenarioParam scenarioParam : params.values())
            wParams.add(scenarioParam.getWObjs());
        result.add(wParams);
        return result;
    }

    public ProjectItemsContainer<ScenarioParam> getParams() {
        return params;
    }

    public ScenarioParam getParamByType(EScenarioType _type) {
        // Returns the first param whose type id matches, or null; with several matches, HashMap
        // order decides which.
        ScenarioParam result = null;
        for (ScenarioParam param : params.values())
            if (param.getType().getId() == _type.getId()) {
                result = param;
                break;
            }
        return result;
    }

    public HashMap<Integer, String> getParamsMap() {
        // Maps type id to param value; params sharing a type leave one value, chosen by iteration
        // order.
        HashMap<Integer, String> result = new HashMap<>();
        for (ScenarioParam param : params.values())
            result.put(param.getType().getId(), param.getValue());
        return result;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public LinkedList<ScenarioRule> getRulesByGroup(EScenarioGroup _group) {
        LinkedList<ScenarioRule> result = new LinkedList<>();
        for (ScenarioRule rule : rules.values())
            if (_group.getId() == rule.getParam().getType().getGroupId())
                result.add(rule);
        return result;
    }

    public void reset() {
        rootInst.log(ELogType.INF, toString(), "Сброс триггеров");
        // Iterates a copy of the rules.
        for (ScenarioRule sr : new LinkedList<>(rules.values()))
            sr.reset();
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean _disabled) {
        disabled = _disabled;
    }

    public void setName(String _name) {
        name = _name;
    }

    public void setComment(String _comment) {
        comment = _comment;
    }

    @Override
    public String toString() {
        // Example: id 5, name "Lights" and an empty comment give "[5]Lights"; the comment "night"
        // gives "[5]Lights(night)". The comment must not be null.
        return ("[" + Long.toString(id) + "]") + name + (comment.isEmpty() ? "" : "(" + comment + ")");
    }

    @Override
    public boolean equals(ProjectItem _projectItem) throws Exception {
        boolean equal = true;
        Scenario scenario = (Scenario) _projectItem;

        if (null != scenario) {
            equal &= disabled == scenario.isDisabled();
            equal &= params.equals(scenario.getParams());
        } else
            equal = false;
        if (equal) {
            scenario.setName(name);
            scenario.setComment(comment);
        }
        return equal;
    }

    public ScenarioGroup getScenarioGroup() {
        return scenarioGroup;
    }

    /**
     * Shifts the snapshots: the first call with A leaves old null and current A; a second call
     * with B gives old A and current B.
     */
    public void updateDMs(HashMap<Long, DeviceMeasures> _dms) {
        oldDMs = dms;
        dms = _dms;
    }

    public HashMap<Long, DeviceMeasures> getOldDMs() {
        return oldDMs;
    }

    public HashMap<Long, DeviceMeasures> getDMs() {
        return dms;
    }
}

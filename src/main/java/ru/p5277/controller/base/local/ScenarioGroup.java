/*
 * Holds the scenarios of one location together with a name, a disabled flag and a run state that
 * starts as NEW. A group is built from a wire object, and its scenarios are parsed from the same
 * object with this group as their parent. It can be written back either with or without its
 * scenarios. equals decides whether an incoming group differs from the running one, and it
 * compares only the disabled flag and the scenarios.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.enums.ELogType;

import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EScenarioGroupState;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class ScenarioGroup extends ProjectItem<ScenarioGroup> {
    private long                            locationId;
    private String                          name;
    private boolean                         disabled;
    private ProjectItemsContainer<Scenario> scenarios;
    private EScenarioGroupState             state=EScenarioGroupState.NEW;

    public ScenarioGroup(c5277Instance _rootInst, wObject _wObj) throws Exception {
        super(_rootInst, null, _wObj);

        // The second constructor argument passed to the parent is null for groups.
        locationId=_wObj.get(wDict.LOCATION_ID).getLong();
        name=_wObj.get(wDict.NAME).getString();
        disabled=_wObj.get(wDict.DISABLED).getBoolean();
        scenarios=Scenario.parse(_rootInst, _wObj, this);
    }

    /**
     * Builds a container of groups keyed by id from the SCENARIO_GROUPS array of the given object.
     */
    public static ProjectItemsContainer parse(c5277Instance _rootInst, wObject _wObj) throws Exception {
        ProjectItemsContainer<ScenarioGroup> result = new ProjectItemsContainer<>(_rootInst);

        // Прохождемся по списку
        for(wObject wItem : _wObj.get(wDict.SCENARIO_GROUPS).getItems()) {
            ScenarioGroup item=new ScenarioGroup(_rootInst, wItem);
            result.put(item.getId(), item);
        }
        return result;
    }

    @Override
    public wObject getWObjs() throws Exception {
        return getWobj(true);
    }

    /**
     * With _full false, only the header fields are written and the SCENARIOS array is left out.
     */
    public wObject getWobj(boolean _full) throws Exception {
        wObject result=new wObject();
        result.add(new wNumber(wDict.ID,          id));
        result.add(new wNumber(wDict.LOCATION_ID, locationId));
        result.add(new wString(wDict.NAME,        name));
        // The disabled flag is sent as a wNumber built from the boolean.
        result.add(new wNumber(wDict.DISABLED,    disabled));

        if(_full) {
            wArray wScenarios=new wArray(wDict.SCENARIOS);
            for(Scenario scenario:scenarios.values()) {
                wScenarios.add(scenario.getWObjs());
            }
            result.add(wScenarios);
        }
        return result;
    }

    @Override
    public boolean equals(ProjectItem _projectItem) throws Exception {
        // Name and location id are not compared, so a rename alone does not count as a change.
        boolean equal=true;

        ScenarioGroup sg=(ScenarioGroup)_projectItem;
        if(null!=sg) {
            equal&=disabled==sg.isDisabled();
            equal&=scenarios.equals(sg.getScenarios());
        }
        else {
            equal=false;
        }

        // When nothing else differs, the incoming name is copied onto the compared group, so a
        // rename still takes effect without a restart; a null argument gives false.
        if(equal) {
            sg.setName(name);
        }
        return equal;
    }

    public void setName(String _name) {
        name=_name;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public  ProjectItemsContainer<Scenario> getScenarios() {
        return scenarios;
    }

    public long getLocationId() {
        return locationId;
    }

    public EScenarioGroupState getState() {
        return state;
    }

    public void setState(EScenarioGroupState _state) {
        // Logs the old and new state, so _state must not be null.
        rootInst.log(ELogType.DBG, toString(), "Change state: " + state.toString() + "->" + _state.toString());
        state=_state;
    }

    public LinkedList<Scenario> getScenariosCopy() {
        // Returns a snapshot list, so callers can loop over it while the container changes.
        return new LinkedList<>(scenarios.values());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + name;
    }
}

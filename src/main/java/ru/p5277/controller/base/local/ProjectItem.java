/*
 * Base type for project elements: it keeps the root instance, the owning project and an id read
 * from the ID entry. The id stays 0 when the object is null or has no ID. By default it serializes
 * only the id and disable() does nothing. Subclasses define equals(ProjectItem) as a comparison
 * with the previous version of the item, and that comparison may receive null.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public abstract class ProjectItem<T> {
    protected c5277Instance rootInst;
    protected long id;
    protected Project project;

    public ProjectItem(c5277Instance _rootInst, Project _project, wObject _wObj){
        this.rootInst = _rootInst;
        this.project = _project;

        if ((null != _wObj) && _wObj.contains(wDict.ID)) {
            this.id = _wObj.get(wDict.ID).getLong();
        }
    }

    public long getId() {
        return id;
    }

    public wObject getWObjs() throws Exception {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, id));
        return result;
    }

    public Project getProject() {
        return project;
    }

    public void disable(){}

    public abstract boolean equals(ProjectItem _projectItem) throws Exception;
}

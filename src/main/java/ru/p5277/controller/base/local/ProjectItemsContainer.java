/*
 * Map of project items keyed by item id, whose equals compares this new container with an old one.
 * Each new item is compared with the old item of the same id through ProjectItem.equals. Old items
 * missing from this container are disabled and logged as deleted. Example: new {1, 2, -1} against
 * old {1, 3} compares 1, logs 2 and -1 as added, disables 3 and returns false. Every value must be
 * a ProjectItem, or the casts fail.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.enums.ELogType;

import java.util.HashMap;

import ru.p5277.controller.base.c5277Instance;

public class ProjectItemsContainer<T> extends HashMap<Long, T> {
    protected c5277Instance rootInst;

    public ProjectItemsContainer(c5277Instance _rootInst){
        this.rootInst = _rootInst;
    }

    public boolean equals(ProjectItemsContainer<T> _oldContainer) throws Exception {
        boolean equal = true;

        for (T newObj : this.values()) {
            // An item with a negative id, or any item when the old container is null, is compared
            // against null and counts as added.
            T oldObj = null == _oldContainer ? null : (0L > ((ProjectItem) newObj).getId() ? null : _oldContainer.get(((ProjectItem) newObj).getId()));
            boolean itemEqual = ((ProjectItem) newObj).equals((ProjectItem) oldObj);
            equal &= itemEqual;
            if (!itemEqual)
                if (null == oldObj)
                    rootInst.log(ELogType.DBG, this.toString(), "added " + newObj.toString());
                else
                    rootInst.log(ELogType.DBG, this.toString(), "modified " + oldObj.toString() + " -> " + newObj.toString());
        }

        if (null != _oldContainer)
            for (T oldObj : _oldContainer.values())
                if (null == this.get((((ProjectItem) oldObj).getId()))) {
                    equal = false;
                    ((ProjectItem) oldObj).disable();
                    rootInst.log(ELogType.DBG, this.toString(), " deleted " + oldObj.toString());
                }

        return equal;
    }

    @Override
    public String toString() {
        return "Project";
    }
}

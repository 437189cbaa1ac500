/*
 * Holds a named place within a location, read from and written to a wObject as name and comment.
 * parse turns the PLACES array into a container keyed by id. equals compares no fields: any
 * non-null previous place counts as equal and receives this place's name and comment.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Place extends ProjectItem<Location>
{
    private Location location;
    private String   name;
    private String   comment;
    
    public Place(c5277Instance _rootInst, Project _project, Location _location, wObject _wObj)
    {
        super(_rootInst, _project, _wObj);
        
        location      = _location;
        name          = _wObj.get(wDict.NAME).getString();
        comment       = _wObj.get(wDict.COMMENT).getString();
    }
    
    public static ProjectItemsContainer parse(c5277Instance _rootInst, wObject _wObj, Project _project, Location _location) throws Exception
    {
        ProjectItemsContainer<Place> result = new ProjectItemsContainer<>(_rootInst);
        
        // PLACES is read without a contains check, unlike LOCATIONS in Location.parse.
        for(wObject wItem : _wObj.get(wDict.PLACES).getItems())
        {
            Place item = new Place(_rootInst, _project, _location, wItem);
            result.put(item.getId(), item);
        }
        
        return result;
    }
    
    @Override
    public wObject getWObjs() throws Exception
    {
        wObject result = super.getWObjs();
        
        result.add(new wString(wDict.NAME, name));
        result.add(new wString(wDict.COMMENT, comment));
        
        return result;
    }
    
    @Override
    public boolean equals(ProjectItem _projectItem) throws Exception
    {
        // Returns true for any non-null argument, so a name or comment change never marks a place
        // as different; the new values are copied onto the old object instead. Null gives false,
        // and a non-Place argument fails the cast.
        boolean equal = true;
        
        Place oldObj = (Place)_projectItem;
        
        if(null != oldObj)
        {
            oldObj.setName(name);
            oldObj.setComment(comment);
        }
        else
            equal = false;
        
        return equal;
    }
    
    public void setName(String _name)
    {
        name    = _name;
    }
    public String getName()
    {
        return name;
    }
    public void setComment(String _comment)
    {
        comment = _comment;
    }
    
    @Override
    public String toString()
    {
        // Example: id 3 named "Hall" gives "Place[3] Hall".
        return this.getClass().getSimpleName() + "[" + Long.toString(id) + "] " + name;
    }
}

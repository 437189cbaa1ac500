/*
 * Holds one parameter read from a wObject: a type id, an optional subtype id and a string value,
 * with the base built without a project. parseJson turns the PARAMS array into a container keyed
 * by item id, getWObjs writes the same fields back, and equals compares all three against a
 * previous instance.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Param extends ProjectItem
{
    private int     typeId;
    /**
     * Stays null when SUBTYPE_ID is absent, yet getWObjs still writes a SUBTYPE_ID entry from it.
     */
    private Integer subtypeId = null;
    private String  value;
    
    public Param(c5277Instance _rootInst, wObject _wObj) throws Exception
    {
        super(_rootInst, null, _wObj);
        
        typeId    = _wObj.get(wDict.PARAM_ID).getInteger();
        if(_wObj.contains(wDict.SUBTYPE_ID))
            subtypeId = _wObj.get(wDict.SUBTYPE_ID).getInteger();
        value     = _wObj.get(wDict.VALUE).getString();
    }
    
    /**
     * PARAMS is read without the contains check that Location.parse applies to LOCATIONS.
     */
    public static ProjectItemsContainer parseJson(c5277Instance _rootInst, wObject _wObj, ProjectItem _parent) throws Exception
    {
        ProjectItemsContainer<Param> result = new ProjectItemsContainer<>(_rootInst);
        
        for(wObject wItem : _wObj.get(wDict.PARAMS).getItems())
        {
            Param item = new Param(_rootInst, wItem);
            result.put(item.getId(), item);
        }
        
        return result;
    }
    
    public int getTypeId()
    {
        return typeId;
    }
    
    public Integer getSubtypeId()
    {
        return subtypeId;
    }
    
    public String getValue()
    {
        return value;
    }
    
    @Override
    public wObject getWObjs() throws Exception
    {
        wObject result = super.getWObjs();
        
        result.add(new wNumber(wDict.PARAM_ID, typeId));
        result.add(new wNumber(wDict.SUBTYPE_ID, subtypeId));
        result.add(new wString(wDict.VALUE, value));
        
        return result;
    }
    
    @Override
    public boolean equals(ProjectItem _projectItem) throws Exception
    {
        boolean equal = true;
        
        Param oldObj = (Param)_projectItem;
        
        if(null != oldObj)
        {
            equal &= typeId == oldObj.getTypeId();
            equal &= value.equals(oldObj.getValue());
            // Subtypes match when both are null, or both are set with the same int value;
            // comparing intValue avoids the reference comparison == would do on two boxed
            // Integers. Example: 5 and 5 match, null and 0 do not.
            if(
                    (null == subtypeId  && null == oldObj.getSubtypeId())
                    ||
                    (null != subtypeId  && null != oldObj.getSubtypeId() && subtypeId.intValue() == oldObj.getSubtypeId().intValue())
                    )
                equal &= true;
            else
                equal &= false;
        }
        else
            equal = false;
        
        return equal;
    }
    
    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + "[" + Long.toString(id) + "]"
                + " type_id:" + Integer.toString(typeId);
    }
}

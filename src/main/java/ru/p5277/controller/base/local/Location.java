/*
 * Reads a location from a wObject (name, comment, disabled flag, optional interrogation and
 * aggregation period ids, then its places and devices), writes it back, and drives polling of its
 * enabled devices. The constructor builds the child containers through Place.parse and
 * Device.parse and hands the shared device-by-uid map on to the device side. Callers poll by
 * calling inquiryStart and then inquiryRequest repeatedly, and lastInquiry carries the time of the
 * last location-wide request between those calls. equals checks a new instance against a previous
 * one and, on a match, copies the fields it does not compare onto the old instance.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.enums.EInterrogatePeriod;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.ENetworkStatus;

import java.util.HashMap;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.enums.EAggregationPeriod;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Location extends ProjectItem<Project>
{
    private String                               name             = "";
    private String                               comment          = "";
    
    /**
     * Used only when the wObject has no INTERROGATE_PERIOD_ID; eap below falls back to BY_LOCATION
     * the same way.
     */
    private EInterrogatePeriod                   eip              = EInterrogatePeriod.PER_5_MINUTE;
    private EAggregationPeriod                   eap              = EAggregationPeriod.BY_LOCATION;
    
    private ProjectItemsContainer<Place>         places;
    private ProjectItemsContainer<Device>        devices;
    
    /**
     * Starting at 0 means the first inquiryRequest sees an elapsed time equal to the current epoch
     * millis, which exceeds any realistic period, so it makes a location-wide request.
     */
    private long                                 lastInquiry      = 0;
    
    private boolean                              disabled         = false;
    
    /**
     * NAME, COMMENT and DISABLED are read unconditionally, while the two period ids are checked
     * with contains first; places and devices are parsed last, with this location passed to them
     * as their owner.
     */
    public Location(c5277Instance _rootInst, Project _project, wObject _wObj, HashMap<String, Device> _devicesByUId) throws Exception
    {
        super(_rootInst, _project, _wObj);
        
        name     = _wObj.get(wDict.NAME).getString();
        comment  = _wObj.get(wDict.COMMENT).getString();
        
        disabled = _wObj.get(wDict.DISABLED).getBoolean();
        
        if(_wObj.contains(wDict.INTERROGATE_PERIOD_ID))
            eip      = EInterrogatePeriod.fromInt(_wObj.get(wDict.INTERROGATE_PERIOD_ID).getInteger());
        if(_wObj.contains(wDict.AGGREGATION_PERIOD_ID))
            eap      = EAggregationPeriod.fromInt(_wObj.get(wDict.AGGREGATION_PERIOD_ID).getInteger());
        
        places   = Place.parse(_rootInst, _wObj, _project, this);
        devices  = Device.parse(_rootInst, _wObj, _project, this, _devicesByUId);
    }
    
    /**
     * A wObject without LOCATIONS yields an empty container rather than an error; each location is
     * stored under its own id.
     */
    static ProjectItemsContainer<Location> parse(c5277Instance _rootInst, wObject _wObj, Project _parent, HashMap<String, Device> _devicesByUId) throws Exception
    {
        ProjectItemsContainer<Location> result = new ProjectItemsContainer<>(_rootInst);
        
        if(_wObj.contains(wDict.LOCATIONS))
            for(wObject wItem : _wObj.get(wDict.LOCATIONS).getItems())
            {
                Location item = new Location(_rootInst, _parent, wItem, _devicesByUId);
                result.put(item.getId(), item);
            }
        
        return result;
    }
    
    /**
     * Any exception while building the device is logged and swallowed, so the caller gets no
     * signal and the device is simply not added.
     */
    public void addDevice(wObject _wDevice, HashMap<String, Device> _devicesByUId)
    {
        try
        {
            Device device = new Device(rootInst, project, this, _wDevice, _devicesByUId);
            devices.put(device.getId(), device);
        }
        catch(Exception ex)
        {
            rootInst.log(ELogType.ERR, ex);
        }
    }
    
    @Override
    public wObject getWObjs() throws Exception
    {
        // Both period ids are written even when they came from the defaults, so a reloaded copy
        // carries them explicitly.
        wObject result = super.getWObjs();
        
        result.add(new wString(wDict.NAME, name));
        result.add(new wString(wDict.COMMENT, comment));
        
        result.add(new wNumber(wDict.DISABLED, disabled));
        
        result.add(new wNumber(wDict.AGGREGATION_PERIOD_ID, eap.getId()));
        result.add(new wNumber(wDict.INTERROGATE_PERIOD_ID, eip.getId()));
        
        wArray wPlaces = new wArray(wDict.PLACES);
        for(Place place : places.values())
            wPlaces.add(place.getWObjs());
        result.add(wPlaces);
        
        wArray wDevices = new wArray(wDict.DEVICES);
        for(Device device : devices.values())
            wDevices.add(device.getWObjs());
        result.add(wDevices);
        
        return result;
    }
    
    /**
     * Devices whose getDataWObj returns null are skipped, and the DEVICES array is left out
     * entirely when nothing remains, so the result may hold only the ID.
     */
    public wObject getDataWObjs() throws Exception
    {
        wObject result = new wObject(wDict.DATA);
        
        wArray wDevices = new wArray(wDict.DEVICES);
        
        result.add(new wNumber(wDict.ID, id));
        for(Device device : devices.values())
        {
            wObject wDevice = device.getDataWObj();
            if(null != wDevice)
                wDevices.add(wDevice);
        }
        if(!wDevices.isEmpty())
            result.add(wDevices);
        
        return result;
    }
    
    public void inquiryStart()
    {
        rootInst.log(ELogType.INF, toString(), "inquiry start, period:" + eip.toString());
        for(Device device : devices.values())
            if(device.getEnabled())
                device.inquiryStart();
    }
    
    public void inquiryRequest()
    {
        boolean locationRequest = false;
        
        // location-wide request once the period has elapsed, allowing it to come up to 10 s early
        long inquiry = System.currentTimeMillis();
        // Example: if getPeriod() returns 300000, a call 295000 ms after the last location-wide
        // request qualifies and resets lastInquiry, while one 285000 ms after does not.
        if(inquiry - lastInquiry >= eip.getPeriod() - 10000)
        {
            lastInquiry = inquiry;
            locationRequest = true;
        }
        
        // The argument is false only when this call is location-wide and the device's own period
        // is BY_LOCATION; every other enabled device gets true.
        for(Device device : devices.values())
            if(device.getEnabled())
                device.inquiryRequest((locationRequest && EInterrogatePeriod.BY_LOCATION == device.getInterrogatePeriod()) ? false : true);
    }
    
    /**
     * Keeps enabled devices whose datashot is not READY and has not been marked informed; ready or
     * already-informed devices are left out of the map.
     */
    public HashMap<Device, Datashot> getDatashots()
    {
        HashMap<Device, Datashot> result = new HashMap<>();
        
        for(Device device : devices.values())
            if(device.getEnabled())
            {
                Datashot datashot = device.getDatashot();

                if(ENetworkStatus.READY != datashot.getNetworkStatus() && !datashot.isInformed())
                    result.put(device, datashot);
            }
        
        return result;
    }
    
    void putMeasuresWObjs(wArray _wMeasures)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public ProjectItemsContainer<Place> getPlaces()
    {
        return places;
    }
    public ProjectItemsContainer<Device> getDevices()
    {
        return devices;
    }
    
    public EInterrogatePeriod getEIP()
    {
        return eip;
    }
    public void setEAP(EAggregationPeriod _eap)
    {
        eap = _eap;
    }
    
    public void setName(String _name)
    {
        name = _name;
    }
    public String getName()
    {
        return name;
    }
    
    public void setComment(String _comment)
    {
        comment = _comment;
    }
    
    public boolean isDisabled()
    {
        return disabled;
    }
    
    @Override
    public boolean equals(ProjectItem _projectItem) throws Exception
    {
        // Only disabled, the interrogation period id, places and devices are compared; name,
        // comment and eap are instead copied onto the old object when everything matches. A null
        // argument gives false, and a non-Location argument fails the cast.
        boolean equal = true;
        
        Location oldObj = (Location)_projectItem;
        
        if(null != oldObj)
        {
            equal &= disabled == oldObj.isDisabled();
            equal &= eip.getId() == oldObj.getEIP().getId();
            equal &= places.equals(oldObj.getPlaces());
            equal &= devices.equals(oldObj.getDevices());
        }
        else
            equal = false;
        
        if(equal)
        {
            oldObj.setEAP(eap);
            oldObj.setName(name);
            oldObj.setComment(comment);
        }
        
        return equal;
    }
    
    /**
     * Delegates to every device, including ones not currently enabled; places are not touched.
     */
    @Override
    public void disable()
    {
        for(Device device : devices.values())
            device.disable();
    }
    
    @Override
    public String toString()
    {
        // Example: id 7, name "Main", comment "north" gives "Location [7]Main(north)".
        return this.getClass().getSimpleName() + " [" + Long.toString(id) + "]" + name + "(" + comment + ")";
    }
}

/*
 * Builds an in-memory project from a wObject tree and runs it. The constructor fills four lookup
 * tables keyed by int id: controller interfaces, gateway interfaces, gateway types and device
 * types. It also builds the controller and the gateway, location and service containers, and the
 * parsers fill the UId indexes as they go. getWObjs writes the same structure back out. enable()
 * sets per-device limits and starts a timer whose first tick brings services, locations and the
 * controller up. Each tick then requests inquiries, while disable() stops everything.
 * equals(Project) compares against another project and, on a match, adopts that project's lookup
 * tables.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.database.CntrInterface;
import ru.p5277.controller.base.database.DeviceType;
import ru.p5277.controller.base.database.GatewayInterface;
import ru.p5277.controller.base.database.GatewayType;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

@SuppressWarnings("rawtypes")
public class Project extends ProjectItem<Project> {
    /**
     * Three seconds, in milliseconds.
     */
    private static final long PNPDS_TIMEOUT = 3L * 1000L;
    /**
     * How many devices, taken in ascending id order, keep their limit flag off when the config
     * reports a limit; every device after that gets the flag.
     */
    private final int LIMIT = 16;

    /**
     * Formatted by toString, where a negative value marks local changes; setTimestamp only ever
     * raises it, and disable() resets it to 0.
     */
    private long timestamp = 0;
    /**
     * Keyed by the item's long id cast to int, here and in the three maps below.
     */
    private Map<Integer, CntrInterface> controllerIfaces = new HashMap<>();
    private Map<Integer, GatewayInterface> gatewayIfaces = new HashMap<>();
    private Map<Integer, GatewayType> gwTypes = new HashMap<>();
    private Map<Integer, DeviceType> devTypes = new HashMap<>();
    private Controller controller;
    private ProjectItemsContainer<Gateway> gateways;
    private ProjectItemsContainer<Location> locations;
    private ProjectItemsContainer<Service> services;
    private LinkedList<UserGroup> userGroups = new LinkedList<>();
    private LinkedList<User> users = new LinkedList<>();
    /**
     * Used unless the source object has an EXP_TIME entry.
     */
    private int expirationTime = 3;
    /**
     * Set only by the first timer tick after enable() and cleared by disable(); inquiryRequest
     * does nothing while it is false.
     */
    private boolean enabled = false;
    /**
     * Filled by Gateway.parse during construction; both UId maps are handed over by reference and
     * read back by getGatewayByUId and getDeviceByUId.
     */
    private HashMap<String, Gateway> gatewaysByUId = new HashMap<>();
    /**
     * Filled by Location.parse and by add_device through Location.addDevice.
     */
    private HashMap<String, Device> devicesByUId = new HashMap<>();
    /**
     * Non-null from enable() until disable(), which is how enable() detects a repeat call.
     */
    private Timer inquiryTimer;
    /**
     * True from the start of enable() until the first timer tick finishes (or at once if already
     * enabled), and for the whole of disable().
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    public Project(c5277Instance _rootInst, wObject _wObj) throws Exception {
        super(_rootInst, null, _wObj);
        // Without a TIMESTAMP entry only the id is read, and the remaining fields keep their
        // declared defaults.
        if (_wObj.contains(wDict.TIMESTAMP)) {
            this.timestamp = _wObj.get(wDict.TIMESTAMP).getLong();
            if (_wObj.contains(wDict.EXP_TIME))
                this.expirationTime = _wObj.get(wDict.EXP_TIME).getInteger();

            // c_ifaces
            controllerIfaces = new HashMap<>();
            // Each table section starts from a fresh empty map, so a missing section leaves that
            // table empty rather than null.
            if (_wObj.contains(wDict.CNTR_IFACES)) {
                wObject wOIfaces = _wObj.get(wDict.CNTR_IFACES);
                if (null != wOIfaces) {
                    for (wObject WOIface : wOIfaces.getItems()) {
                        CntrInterface iface = new CntrInterface(WOIface);
                        // A later entry with the same id replaces an earlier one.
                        controllerIfaces.put((int) iface.getId(), iface);
                    }
                }
            }
            // f_ifaces
            gatewayIfaces = new HashMap<>();
            if (_wObj.contains(wDict.GW_IFACES)) {
                wObject wIfaces = _wObj.get(wDict.GW_IFACES);
                if (null != wIfaces) {
                    gatewayIfaces = new HashMap<>();
                    for (wObject wIface : wIfaces.getItems()) {
                        GatewayInterface iface = new GatewayInterface(wIface);
                        gatewayIfaces.put((int) iface.getId(), iface);
                    }
                }
            }
            // f_types
            gwTypes = new HashMap<>();
            if (_wObj.contains(wDict.GW_TYPES)) {
                wObject wTypes = _wObj.get(wDict.GW_TYPES);
                if (null != wTypes) {
                    gwTypes = new HashMap<>();
                    for (wObject wType : wTypes.getItems()) {
                        GatewayType type = new GatewayType(wType);
                        gwTypes.put((int) type.getId(), type);
                    }
                }
            }
            // d_types
            devTypes = new HashMap<>();
            if (_wObj.contains(wDict.DEVICE_TYPES)) {
                wObject wTypes = _wObj.get(wDict.DEVICE_TYPES);
                if (null != wTypes) {
                    devTypes = new HashMap<>();
                    for (wObject wType : wTypes.getItems()) {
                        DeviceType type = new DeviceType(wType);
                        devTypes.put((int) type.getId(), type);
                    }
                }
            }
            // Controller.getInstance handles a controller described in the data; otherwise a plain
            // controller is created.
            if (_wObj.contains(wDict.CONTROLLER)) {
                controller = Controller.getInstance(_rootInst, _wObj.get(wDict.CONTROLLER));
            } else {
                controller = new Controller(_rootInst);
            }
            // Each parser receives this project as owner, and the first two also receive the UId
            // index they fill.
            this.gateways = Gateway.parse(_rootInst, _wObj, this, gatewaysByUId);
            this.locations = Location.parse(_rootInst, _wObj, this, devicesByUId);
            this.services = Service.parse(_rootInst, _wObj, this);
        }
    }

    // Сравнивает контроллер, шлюзы, локации и сервисы с другим проектом;
    // при совпадении берёт из него интерфейсы и типы.
    public boolean equals(Project _projectItem) throws Exception {
        boolean equal = true;
        if (null != _projectItem) {
            // A null controller on either side makes the projects unequal.
            equal &= (null != controller) && (null != _projectItem.getController())
                    && controller.equals(_projectItem.getController());
            equal &= gateways.equals(_projectItem.getGateways());
            equal &= locations.equals(_projectItem.getLocations());
            equal &= services.equals(_projectItem.getServices());
        } else equal = false;

        if (equal) {
            controllerIfaces = _projectItem.getControllerIfaces();
            gatewayIfaces = _projectItem.getGatewayIfaces();
            gwTypes = _projectItem.getGwTypes();
            devTypes = _projectItem.getDevTypes();
        }
        return equal;
    }

    /**
     * A null location id or an unknown location makes this a no-op.
     */
    public void add_device(Long _LocationId, wObject _wDevice) {
        if (null != _LocationId) {
            Location location = locations.get(_LocationId);
            if (null != location)
                location.addDevice(_wDevice, devicesByUId);
        }
    }

    /**
     * One entry per location, holding that location's own device-to-datashot map.
     */
    public HashMap<Location, HashMap<Device, Datashot>> getDatashots() {
        HashMap<Location, HashMap<Device, Datashot>> result = new HashMap<>();
        for (Location location : locations.values())
            result.put(location, location.getDatashots());
        return result;
    }

    /**
     * Returns null for an unknown id after logging it at INF level.
     */
    public Gateway getGateway(long _id) {
        Gateway result = gateways.get(_id);
        if (null == result)
            rootInst.log(ELogType.INF, toString(), "absent gateway_id:" + Long.toString(_id));
        return result;
    }

    /**
     * Returns the live container, so changes made by the caller change the project.
     */
    public HashMap<Long, Gateway> getGateways() {
        return gateways;
    }

    /**
     * A null id selects top-level gateways, those with no parent id; otherwise it matches parent
     * ids by value.
     */
    public LinkedList<Gateway> getGatewaysByParentGateway(Long _gatewayId) {
        LinkedList<Gateway> result = new LinkedList<>();
        for (Gateway gateway : new LinkedList<>(gateways.values())) {
            if (null == _gatewayId && null == gateway.getParentGatewayId()
                    || null != _gatewayId && null != gateway.getParentGatewayId()
                    && _gatewayId.equals(gateway.getParentGatewayId()))
                result.add(gateway);
        }
        return result;
    }

    /**
     * Devices from all locations are merged by id; if two locations share an id, whichever is
     * iterated later wins.
     */
    public HashMap<Long, Device> getDevices() {
        HashMap<Long, Device> result = new HashMap<>();
        for (Location location : new LinkedList<>(locations.values())) {
            result.putAll(location.getDevices());
        }
        return result;
    }

    /**
     * Returns the first match across locations, or null when no location has the id.
     */
    public Device getDevice(long _deviceId) {
        Device result = null;
        for (Location location : new LinkedList<>(locations.values())) {
            result = location.getDevices().get(_deviceId);
            if (null != result)
                break;
        }
        return result;
    }

    /**
     * Only enabled devices are returned; a null id selects devices with no parent gateway.
     */
    public LinkedList<Device> getDevicesByParentGateway(Long _gatewayId) {
        LinkedList<Device> result = new LinkedList<>();
        for (Location location : locations.values()) {
            for (Device device : new LinkedList<>(location.getDevices().values())) {
                if (device.getEnabled()
                        && (null == _gatewayId && null == device.getParentGatewayId()
                        || null != _gatewayId && null != device.getParentGatewayId()
                        && _gatewayId.equals(device.getParentGatewayId())))
                    result.add(device);
            }
        }
        return result;
    }

    public ProjectItemsContainer<Location> getLocations() {
        return locations;
    }

    public ProjectItemsContainer<Service> getServices() {
        return services;
    }

    public LinkedList<UserGroup> getUserGroups() {
        return userGroups;
    }

    public LinkedList<User> getUsers() {
        return users;
    }

    public Map<Integer, CntrInterface> getControllerIfaces() {
        return controllerIfaces;
    }

    public Map<Integer, GatewayInterface> getGatewayIfaces() {
        return gatewayIfaces;
    }

    public Map<Integer, GatewayType> getGwTypes() {
        return gwTypes;
    }

    public Map<Integer, DeviceType> getDevTypes() {
        return devTypes;
    }

    @Override
    public wObject getWObjs() throws Exception {
        return getWObjs(false);
    }

    public wObject getWObjs(boolean _withLicense) throws Exception {
        return getWObjs(_withLicense, true);
    }

    /**
     * The no-argument form is getWObjs(false, true). With _withDB false, only the timestamp,
     * controller, gateways, locations and services are written, leaving out the expiration time
     * and the four tables.
     */
    public wObject getWObjs(boolean _withLicense, boolean _withDB) throws Exception {
        wObject result = new wObject(wDict.PROJECT);
        result.add(new wNumber(wDict.TIMESTAMP, timestamp));
        if (_withDB) {
            result.add(new wNumber(wDict.EXP_TIME, expirationTime));
            //c_ifaces
            wArray wCntrIfaces = new wArray(wDict.CNTR_IFACES);
            for (CntrInterface cntrIface : controllerIfaces.values())
                wCntrIfaces.add(cntrIface.getWObjs());
            result.add(wCntrIfaces);
            //f_ifaces
            wArray wGwIfaces = new wArray(wDict.GW_IFACES);
            for (GatewayInterface gwIface : gatewayIfaces.values())
                wGwIfaces.add(gwIface.getWObjs());
            result.add(wGwIfaces);
            //f_types
            wArray wGwTypes = new wArray(wDict.GW_TYPES);
            for (GatewayType gwType : gwTypes.values())
                wGwTypes.add(gwType.getWObjs());
            result.add(wGwTypes);
            //d_types
            wArray wDeviceTypes = new wArray(wDict.DEVICE_TYPES);
            for (DeviceType deviceType : devTypes.values())
                wDeviceTypes.add(deviceType.getWObjs());
            result.add(wDeviceTypes);
        }
        // controller
        wObject wController = controller.getWObjs(_withLicense);
        // The controller's object is renamed to the CONTROLLER key so the constructor finds it
        // again through contains(wDict.CONTROLLER).
        wController.setId(wDict.CONTROLLER);
        result.add(wController);
        //gateways
        wArray wGateways = new wArray(wDict.GATEWAYS);
        for (Gateway gateway : gateways.values())
            wGateways.add(gateway.getWObjs());
        result.add(wGateways);
        //locations
        wArray wLocations = new wArray(wDict.LOCATIONS);
        for (Location location : locations.values())
            wLocations.add(location.getWObjs());
        result.add(wLocations);
        //services
        wArray wServices = new wArray(wDict.SERVICES);
        for (Service service : services.values())
            wServices.add(service.getWObjs());
        result.add(wServices);

        return result;
    }

    public Controller getController() {
        return controller;
    }

    public int getExpirationTime() {
        return expirationTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long _timestamp) {
        // The value only moves forward: from 100, a call with 50 keeps 100 and a call with 200
        // stores 200. A negative (locally modified) value is replaced by any larger one.
        if (this.timestamp < _timestamp)
            this.timestamp = _timestamp;
    }

    public Gateway getGatewayByUId(String _UId) {
        return gatewaysByUId.get(_UId);
    }

    public Device getDeviceByUId(String _UId) {
        return devicesByUId.get(_UId);
    }

    /**
     * Example with the limit on and 20 devices: sorted by id, counters 1 to 16 give
     * setLimit(false) and 17 to 20 give setLimit(true). With the limit off, every device gets
     * false.
     */
    public synchronized void enable() {
        busy.set(true);
        boolean limit = rootInst.getConfig().getLimit();
        rootInst.log(ELogType.INF, toString(), "enable... [" + (limit ? "NO LICENSE" : "LICENSE") + "]");
        LinkedList<Device> tmp = new LinkedList<>(getDevices().values());
        Collections.sort(tmp, new Comparator<Device>() {
            @Override
            public int compare(Device o1, Device o2) {
                return Long.compare(o1.getId(), o2.getId());
            }
        });
        int counter = 0;
        for (Device device : tmp)
            device.setLimit((++counter) > LIMIT && limit);
        // enable() may run more than once: device limits are recomputed each time, but only the
        // first call since construction or disable() starts the timer.
        if (null == inquiryTimer) {
            inquiryTimer = new Timer();
            // First run after 100 ms, then every 60 s at a fixed rate. Exceptions are caught
            // inside run() because an exception escaping a TimerTask ends the Timer's thread and
            // stops all later ticks.
            inquiryTimer.scheduleAtFixedRate(new TimerTask() {
                                                 @Override
                                                 public void run() {
                                                     try {
                                                         // Only the first tick after enable() does the
                                                         // start-up sequence: services, then location
                                                         // inquiries, then the controller.
                                                         if (!enabled) {
                                                             for (Service service : services.values())
                                                                 service.enable();
                                                             for (Location location : locations.values())
                                                                 location.inquiryStart();
                                                             controller.enable();
                                                             enabled = true;
                                                             rootInst.log(ELogType.INF, "Inquire timer", "enabled");
                                                         }
                                                         inquiryRequest();
                                                     } catch (Exception ex) {
                                                         rootInst.log(ELogType.ERR, ex);
                                                     }
                                                     // Reached on every tick, even after an exception, so
                                                     // busy never stays set after a tick.
                                                     busy.set(false);
                                                 }
                                             }, 100L,
                    60L * 1000L);
        } else {
            rootInst.log(ELogType.INF, "Inquire timer", "already enabled");
            // Before the first tick, that tick clears busy.
            if (enabled)
                busy.set(false);
        }
    }

    /**
     * Does nothing until the first tick has set enabled, and skips locations that report
     * themselves disabled.
     */
    public void inquiryRequest() {
        if (enabled) {
            for (Location location : locations.values()) {
                if (!location.isDisabled()) {
                    location.inquiryRequest();
                }
            }
        }
    }

    @Override
    public synchronized void disable() {
        // Calling this while disabled, with no first tick to come, does nothing. Services and the
        // controller are stopped before the timer is cancelled, then locations and gateways.
        if (enabled || null != inquiryTimer) {
            busy.set(true);
            rootInst.log(ELogType.INF, toString(), "disabling...");
            // All audio is stopped before any service is disabled.
            rootInst.getAudioManager().stopAll();
            for (Service service : services.values())
                service.disable();
            controller.disable();
            if (null != inquiryTimer) {
                inquiryTimer.cancel();
                inquiryTimer = null;
                rootInst.log(ELogType.INF, "Inquire timer", "disabled");
            }
            for (Location location : locations.values())
                location.disable();
            for (Gateway gateway : gateways.values())
                gateway.disable();
            enabled = false;
            // A zero timestamp lets any later positive setTimestamp value through.
            timestamp = 0L;
            rootInst.log(ELogType.INF, toString(), "disabled");
            busy.set(false);
        }
    }

    /**
     * Stays true after enable() until the first timer tick has run.
     */
    public boolean isDisabled() {
        return !enabled;
    }

    public boolean isBusy() {
        return busy.get();
    }

    @Override
    public boolean equals(ProjectItem projectItem) throws Exception {
        return true;
    }

    @Override
    public String toString() {
        // Example: a timestamp of -T prints the date of T followed by " [locally modified]".
        return this.getClass().getSimpleName() + " " + Utils.Timestamp2Str(Math.abs(timestamp))
                + (timestamp < 0 ? " [locally modified]" : "");
    }
}

/*
 * Represents a configured gateway in a project and binds it to a loaded gateway library instance.
 * parse builds gateways from wObject items and registers those with a UId in the caller's PnP map.
 * init then creates the library instance and starts it, either on the interrogator's interface or,
 * for a nested gateway, on an interface handed out by its parent. The anonymous handler given to
 * the library is the way back into the project. It answers plug-and-play attach requests, turns
 * device event packets into datashots, wakes or polls devices by UId or bus address, and checks
 * whether a device or gateway already exists.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.GatewayHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.PnPInfo;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.DeviceEvInstance;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.InformEventHandler;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.database.GatewayInterface;
import ru.p5277.controller.base.database.GatewayType;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EIntMeasureType;
import ru.p5277.controller.base.local.orders.PnPDevicesAddOrder;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class Gateway extends CommonDevice {

    private GatewayType type;
    /**
     * Set by init, which may store null; in that case a gateway without a parent has no interface
     * to start on.
     */
    private Interrogator interrogator;

    /**
     * When the UId is non-empty the gateway is entered into _pnps under it, so an existing entry
     * with the same UId is replaced by the later gateway.
     */
    public Gateway(c5277Instance _rootInst, Project _project, wObject _wObj, HashMap<String, Gateway> _pnps) throws Exception {
        super(_rootInst, _project, _wObj);
        int typeId = _wObj.get(wDict.TYPE_ID).getLong().intValue();
        type = _project.getGwTypes().get(typeId);
        if (null != uid && !uid.isEmpty()) {
            _pnps.put(uid, this);
        }
    }

    /**
     * Builds one Gateway per item of the GATEWAYS array, keyed by its id; a failing item aborts
     * the whole parse with its exception, and each constructor call fills _pnps as a side effect.
     */
    public static ProjectItemsContainer parse(c5277Instance _rootInst, wObject _wObj, Project _parent, HashMap<String, Gateway> _pnps) throws Exception {
        ProjectItemsContainer<Gateway> result = new ProjectItemsContainer(_rootInst);
        for (wObject wItem : _wObj.get(wDict.GATEWAYS).getItems()) {
            Gateway item = new Gateway(_rootInst, _parent, wItem, _pnps);
            result.put(item.getId(), item);
        }
        return result;
    }

    @Override
    public wObject getWObjs() throws Exception {
        // Appends the type id to the inherited fields so that parse can resolve the same
        // GatewayType again.
        wObject result = super.getWObjs();
        result.add(new wNumber(wDict.TYPE_ID, type.getId()));
        return result;
    }

    /**
     * Where the interface comes from depends on position: a gateway without a parent uses the
     * interrogator's real interface and the controller as its parent. A nested gateway first makes
     * sure its parent is initialised, recursively with the same interrogator, and then asks the
     * parent's instance for the next interface.
     */
    public void init(Interrogator _interrogator) {
        rootInst.log(ELogType.ERR, this.toString(), "init " + _interrogator);
        interrogator = _interrogator;
        Interface iface = null == interrogator ? null : interrogator.getRealIface();
        if (null == instance) {
            // The library is looked up by a combined id, with the vendor id above the low 16 bits
            // and the device id in them; e.g. vendorId 0x12 and deviceId 0x34 give 0x120034. An
            // instance already present, from set_instance or an earlier init, is kept.
            instance = (GatewayInstance) rootInst.getLoader().
                    createInstance(EContentType.GATEWAY_LIBRARY, vendorId * 0x10000 + deviceId, null, rootInst);
        }
        if (null == instance) {
            rootInst.log(ELogType.ERR, this.toString(), "absent instance library");
        } else {
            Gateway parentGateway = null == gatewayId ? null : project.getGateway(gatewayId);
            rootInst.log(ELogType.INF, this.toString(), "init, parent_gateway: " + (null == parentGateway ? "controller" : parentGateway.toString()));
            if (null == parentGateway) {
                if (null != iface) {
                    rootInst.log(ELogType.INF, this.toString(), "init, iface:" + (null == iface ? "null" : iface.toString()));
                    try {
                        EProcResult epr = ((GatewayInstance) instance).init(null == parentGateway ? project.getController() : parentGateway.getInstance(),
                                handler, iface, this.getParamsMap());
                        rootInst.log(ELogType.ERR, this.toString(), "instance init:" + epr.toString());
                        // SENSELESS and UNSUPPORTED results still count as initialised; any other
                        // result leaves initialized false, yet the receiver is started either way.
                        initialized = EProcResult.OK == epr || EProcResult.SENSELESS == epr || EProcResult.UNSUPPORTED == epr;
                        ((GatewayInstance) instance).receiverInit();
                    } catch (Exception ex) {
                        // An exception from init or receiverInit is only logged, so initialized
                        // keeps its previous value.
                        rootInst.log(ELogType.ERR, this.toString(), ex);
                    }
                } else {
                    rootInst.log(ELogType.ERR, this.toString(), "Iface is null. Missing PnP gateway?");
                }
            } else {
                // A parent must be running before it can hand out an interface; for a chain of
                // nested gateways this recursion reaches up to the root.
                if (!parentGateway.isInitialized()) {
                    parentGateway.init(_interrogator);
                }
                if (null == ifaceInfo) {
                    rootInst.log("3." + ifaceInfo);
                } else {
                if (null == ifaceInfo.getNum()) {
                    rootInst.log("4." + ifaceInfo.getNum());
                }
                if (null == ifaceInfo.getParamsMap()) {
                    rootInst.log("5." + ifaceInfo.getParamsMap());
                }
                }
                // If the parent library or this gateway's interface info is absent, this gateway is
                // left uninitialised without an error.
                if (null != parentGateway.getInstance() && null != ifaceInfo) {
                    GatewayInterface ownerIface = project.getGatewayIfaces().get(ownerIfaceId);
                    // The parent's instance picks the interface from the owner interface number on
                    // the parent plus this gateway's interface type, number and parameter map,
                    // whose keys are IfaceParam full type ids.
                    iface = parentGateway.getInstance().getNextIface(ownerIface.getNum(), ifaceInfo.getType(), ifaceInfo.getNum(), ifaceInfo.getParamsMap());
                    rootInst.log(ELogType.INF, this.toString(), "init, iface:" + (null == iface ? "null" : iface.toString()));
                    EProcResult epr = ((GatewayInstance) instance).init(null == parentGateway ? project.getController() : parentGateway.getInstance(), 
                            handler, iface, this.getParamsMap());
                    initialized = EProcResult.OK == epr || EProcResult.SENSELESS == epr || EProcResult.UNSUPPORTED == epr;
                    ((GatewayInstance) instance).receiverInit();
                } else {
                    rootInst.log(ELogType.INF, this.toString(), "skip init, parent gateway instance or iface info is null");
                }
            }
        }
    }

    /**
     * True only when this gateway's own init succeeded and every parent up the chain reports
     * initialised too; a gateway without a parent depends only on its own flag.
     */
    @Override
    public boolean isInitialized() {
        boolean result = initialized;
        Gateway parentGateway = null == gatewayId ? null : project.getGateway(gatewayId);
        if (null != parentGateway && result) {
            result &= parentGateway.isInitialized();
        }
        return result;
    }

    public GatewayInstance getInstance() {
        return (GatewayInstance) instance;
    }

    public GatewayType getType() {
        return type;
    }

    /**
     * Lets a caller supply the instance in advance; init then skips loading a library and
     * initialises this one.
     */
    public void set_instance(GatewayInstance _instance) {
        instance = _instance;
    }

    /**
     * Parent gateway id (both null or the same long value), owner interface id, interface info and
     * params must all match. On a match the old object takes this object's comment, so a comment
     * change alone never counts as a difference. A null argument is unequal.
     */
    @Override
    public boolean equals(ProjectItem _projectItem) throws Exception {
        boolean equal = true;
        Gateway oldObj = (Gateway) _projectItem;
        if (null != oldObj) {
            equal &= (null == gatewayId && null == oldObj.getParentGatewayId()) || (null != gatewayId && null != oldObj.getParentGatewayId() && gatewayId.longValue() == oldObj.getParentGatewayId().longValue());
            equal &= (null == ownerIfaceId && null == oldObj.getOwnerIfaceId()) || (null != ownerIfaceId && null != oldObj.getOwnerIfaceId() && ownerIfaceId.equals(oldObj.getOwnerIfaceId()));
            equal &= null == ifaceInfo ? null == oldObj.getIfaceInfo() : ifaceInfo.equals(oldObj.getIfaceInfo());
            equal &= params.equals(oldObj.getParams());
        } else {
            equal = false;
        }
        if (equal) {
            oldObj.setComment(comment);
        }
        return equal;
    }

    public Interrogator getInterrogator() {
        return interrogator;
    }

    /**
     * Failures while disabling the library instance are logged and not rethrown.
     */
    @Override
    public void disable() {
        if (null != instance) {
            try {
                instance.disable();
            } catch (Exception ex) {
                rootInst.log(ELogType.ERR, this.toString(), ex);
            }
        }
    }

    @Override
    public String toString() {
        // Class name, id in brackets, then vendor and type device id in hex joined by a colon, and
        // the comment in parentheses only when it is not empty.
        return this.getClass().getSimpleName()
                + "[" + Long.toString(id) + "]"
                + Utils.Short2Hex(vendorId) + ":" + Utils.Short2Hex(type.getDeviceId()) + (comment.isEmpty() ? "" : " (" + comment + ")");
    }

    /**
     * Callback passed to the library in both init paths; its methods map UIds, bus addresses and
     * packets from the library back to project devices and gateways.
     */
    private GatewayHandler handler = new GatewayHandler() {
        // Returns the instance of a gateway or device the project already knows by UId. For an
        // unknown one, a PnPDevicesAddOrder holding just this info is queued and null is returned,
        // so the library gets no instance until the project adds the item.
        @Override
        public Instance attach(PnPInfo _info) {
            if (null != _info.getGatewayUId()) {    // Invalid PnPInfo skipped
                if (_info.isGateway()) {            // Not a device
                    Gateway child = project.getGatewayByUId(_info.getUId());
                    if (null != child) {            // Old gateway detected - return its instance
                        return child.getInstance();
                    }
                } else {                            // Device 
                    Device child = project.getDeviceByUId(_info.getUId());
                    if (null != child) {            // Old device detected, return its instance
                        return child.getInstance();
                    }
                }                                   // New child detected
                LinkedList<PnPInfo> pnpInfos = new LinkedList<>();
                pnpInfos.add(_info);
                rootInst.getCommunicator().addOrder(new PnPDevicesAddOrder(rootInst, pnpInfos));
            }
            return null;
        }

        @Override
        public void dettach(GatewayInstance _parentInstance, Instance _instance) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        // A packet is routed only when the project holds a device or gateway with that UId whose
        // instance is this very object; otherwise REJECTED is returned and no state changes.
        @Override
        public EProcResult event(Instance _instance, Packet _packet) {
            EProcResult result = EProcResult.REJECTED;
            if (_instance instanceof DeviceEvInstance) {
                Device device = project.getDeviceByUId(_instance.getUId());

                if (null != device && null != device.getInstance() && device.getInstance() == _instance) {                   
                    Datashot datashot = new Datashot(Gateway.this.rootInst);

                    result = ((DeviceEvInstance) _instance).event(_packet, datashot.getMeasures());
                    if (EProcResult.OK == result) {
                        if (null == datashot.getMeasures().get(EIntMeasureType.MODE.getId())) { // Если событие не содержит режим работы а только параметры - берём из тайминга
                            datashot.getMeasures().put(EIntMeasureType.MODE.getId(), device.getMode().getId());
                        }
                        datashot.setNetworkStatus(ENetworkStatus.OK);
                    } else {
                        // A failed event still produces a datashot, carrying the network status
                        // derived from the result.
                        switch (result) {
                            case BAD_CONNECTION:
                                datashot.setNetworkStatus(ENetworkStatus.UNSTABLE);
                                break;
                            case INVALID_DATA:
                                datashot.setNetworkStatus(ENetworkStatus.INVALID_DATA);
                                break;
                            default:
                                datashot.setNetworkStatus(ENetworkStatus.COMM_FAULT);
                                break;
                        }
                    }
                    // If the controller type is not BY_CLIENT, the datashot is stored on the
                    // device and an exchange is forced. On BY_CLIENT the full measures only go to
                    // the measures-event handler, when one is set, and the device is not updated.
                    if (EControllerType.BY_CLIENT != project.getController().getType()) {
                        device.setDatashot(datashot);
                        if (null != rootInst.getCommunicator()) {
                            rootInst.getCommunicator().force(); // Полученный диаграммный пакет не дожидаясь окончания цикла обмена по таймеру
                        } else {
                            rootInst.log(ELogType.ERR, this.toString(), "Communicator is null");
                        }
                    } else {
                        InformEventHandler meHandler = rootInst.getMeHandler();
                        if (null != meHandler) {
                            meHandler.measuresEvent(device.getId(), datashot.getFullMeasures());
                        }
                    }
                }
            } else if (_instance instanceof GatewayInstance) {
                Gateway gateway = project.getGatewayByUId(_instance.getUId());
                if (null != gateway && null != gateway.getInstance() && gateway.getInstance() == _instance) {
                    // The handler itself is passed on, so events from gateways nested below this
                    // one come back through the same routing.
                    result = ((GatewayInstance) _instance).event(this, _packet);
                }
            }
            return result;
        }

        // True only when a device with this UId exists and its interrogator reports a wake-up as
        // needed; an unknown UId or a missing interrogator gives false.
        @Override
        public boolean isAwakeNecessary(String _UId) {
            Device device = project.getDeviceByUId(_UId);
            if (null != device) {
                Interrogator interrogator = device.getInterrogator();
                if (null != interrogator) {
                    return interrogator.isAwakeNecessary(device);
                }
            }
            return false;
        }

        // An unknown UId or a device without an interrogator makes this a no-op.
        @Override
        public void awake(String _UId) {
            Device device = project.getDeviceByUId(_UId);
            if (null != device) {
                Interrogator interrogator = device.getInterrogator();
                if (null != interrogator) {
                    interrogator.awake(device);
                }
            }
        }

        // Requests inquiry of each enabled device directly under this gateway whose BUS_ADDR
        // value, read as a decimal integer, is in _addrs; e.g. "17" matches when 17 is in the set.
        @Override
        public void inquireRequest(HashSet<Integer> _addrs) {
            for (Device device : project.getDevicesByParentGateway(id)) {
                if (device.getEnabled()) {
                    IfaceParam param = null == device.getIfaceInfo() ? null : device.getIfaceInfo().getParamByType(EParamType.BUS_ADDR);
                    if (null != param && null != param.getValue()) {
                        try {
                            if (_addrs.contains(Integer.parseInt(param.getValue()))) {
                                device.inquiryRequest(false, true);
                            }
                        } catch (NumberFormatException ex) {
                        } catch (Exception ex) {
                            // A non-numeric bus address is skipped silently by the catch above;
                            // other failures are logged and the loop goes on to the next device.
                            rootInst.log(ELogType.ERR, Gateway.this.toString(), ex);
                        }
                    }
                }
            }

        }

        // Null means there is no project. A UId already held by a device or gateway gives true;
        // otherwise, with a device id and a non-empty address, devices and then gateways of that
        // device id are scanned for a BUS_ADDR value equal to the address as a string, so "05" and
        // "5" don't match.
        @Override
        public Boolean isExist(String _UId, Integer _deviceId, String _addr) {
            if (null == project) {
                return null;
            } else {
                if (null != project.getDeviceByUId(_UId)) {
                    return true;
                } else if (null != project.getGatewayByUId(_UId)) {
                    return true;
                } else if (null == _deviceId || null == _addr || _addr.isEmpty()) {
                    return false;
                } else {
                    for (Device device : project.getDevices().values()) {
                        if (device.getType().getDeviceId() == _deviceId) {
                            IfaceParam ifaceParam = null == device.getIfaceInfo() ? null : device.getIfaceInfo().getParamByType(EParamType.BUS_ADDR);
                            if (null != ifaceParam && _addr.equals(ifaceParam.getValue())) {
                                return true;
                            }
                        }
                    }
                    for (Gateway gateway : project.getGateways().values()) {
                        if (gateway.getType().getDeviceId() == _deviceId) {
                            IfaceParam ifaceParam = null == gateway.getIfaceInfo() ? null : gateway.getIfaceInfo().getParamByType(EParamType.BUS_ADDR);
                            if (null != ifaceParam && _addr.equals(ifaceParam.getValue())) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        }
    };

}

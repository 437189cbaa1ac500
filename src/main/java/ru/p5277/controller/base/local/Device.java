/*
 * Models one configured device of a project: it is built from a wObject record, written back by
 * getWObjs, and bound during init to a loaded device library instance, either directly on a
 * controller interface or through a chain of gateways. inquiryRequest initializes the device if
 * needed and queues it with an Interrogator. inquiry then fills a Datashot's measures and routes
 * the library's events. Results reach the outside either through setDatashot plus a communicator
 * push, or, on a BY_CLIENT controller, through the measures event handler. Commands sit in a
 * CommandsContainer that is shared per device id, and exec and schedule gate them by the device
 * mode. The limit flag replaces all reporting with a LIMIT status.
 */
package ru.p5277.controller.base.local;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.DeviceHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EActionEventType;
import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterrogatePeriod;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.ActionEvent;
import c5277_interfaces.events.ArchEvent;
import c5277_interfaces.events.CommandEvent;
import c5277_interfaces.events.Event;
import c5277_interfaces.events.EventEvent;
import c5277_interfaces.events.StartEvent;
import c5277_interfaces.instances.BridgeInstance;
import c5277_interfaces.instances.DeviceESInstance;
import c5277_interfaces.instances.DeviceEvInstance;
import c5277_interfaces.instances.DeviceInstance;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimerTask;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.Datapacket;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.InformEventHandler;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.database.CntrInterface;
import ru.p5277.controller.base.database.DeviceType;
import ru.p5277.controller.base.database.GatewayInterface;
import ru.p5277.controller.base.enums.EAggregationEvent;
import ru.p5277.controller.base.enums.EAggregationPeriod;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EDeviceType;
import ru.p5277.controller.base.enums.EIntMeasureType;
import ru.p5277.controller.base.enums.EUIDeviceMode;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.commands.CommandByDevice;
import ru.p5277.controller.base.local.commands.CommandByScenario;
import ru.p5277.controller.base.local.commands.CommandsContainer;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.ServerBridge;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

/**
 * Relies on the inherited fields id, uid, vendorId, deviceId, gatewayId, ownerIfaceId, ifaceInfo,
 * params, comment, project, rootInst, instance, iface and initialized. The main lifecycle runs
 * init, then inquiryRequest and inquiry repeatedly, then disable. After disable, init can bind a
 * fresh library instance again.
 */
public class Device extends CommonDevice
{
// Реестр  команд по id устройства (transient)
    private static final HashMap<Long, CommandsContainer> commandsByDeviceId = new HashMap<>();
    
    
    private Location                              location                        = null;
    /**
     * Looked up in the project's device types by TYPE_ID. getWObjs dereferences it, so the type id
     * must resolve for serialization to succeed.
     */
    private DeviceType                            type                            = null;
    private Long                                  placeId                         = null;
    private String                                name                            = null;
    /**
     * While this stays BY_LOCATION, inquiryRequest applies no per-device throttling to frequent
     * requests.
     */
    private EInterrogatePeriod                    interrogatePeriod               = EInterrogatePeriod.BY_LOCATION;       // Параметры работы с устройством
                                                                                                                      // Период опроса параметров
    private EAggregationPeriod                    aggregationPeriod               = EAggregationPeriod.BY_LOCATION;       // Период агрегирования данных
    /**
     * Serialized and copied onto the surviving object in equals, but it takes no part in the
     * equality test.
     */
    private EAggregationEvent                     aggregationEvent                = EAggregationEvent.DISABLED;           // Событие вызывающее агрегирование данных
    private String                                icon                            = "default";                            // Картинка для углового меню с устройствами
    /**
     * Set in init by walking parent links from the device's own gateway up to the topmost one. It
     * stays null for a device attached straight to a controller interface.
     */
    private Gateway                               rootGateway                     = null;                                 // Если устройство подключено через программный шлюз, содержит "конечный"
                                                                                                                          // шлюз списка шлюзов
    private boolean                               disabled                        = false;
    /**
     * Only read and written through getInqTimestamp and setInqTimestamp; it starts at 0.
     */
    private long                                  inq_timestamp                   = 0L;                                   // Зачем то время последнего опроса
    /**
     * In milliseconds, parsed from the BEFORE_CONNECT_DELAY parameter. It stays 0, meaning no
     * sleep, when the parameter is absent or is not an integer.
     */
    private long                                  beforeConnDelay                 = 0L;                                   // Задержка перед соединением
    /**
     * In milliseconds, slept after each library connect. It is taken from AFTER_CONNECT_DELAY with
     * the same fallback to 0.
     */
    private long                                  afterConnDelay                  = 0L;                                   // Задержка после соединения
    /**
     * setMode raises any id below MANUAL to MANUAL. exec compares the current id with the
     * SCENARIOS and REMOTE ids to decide whether a command may run.
     */
    private EUIDeviceMode                         mode                            = EUIDeviceMode.SCENARIOS;              // Режим работы устройства
                                                                                                                          // transient
    private Interrogator                          interrogator                    = null;                                 // Опрашиватель устройства
    /**
     * Replaced as a whole by setDatashot rather than edited in place. It starts as an empty
     * Datashot, so getDataWObj never sees null.
     */
    private Datashot                              datashot;                                                               // Последний полученный снимок показаний устройства
    /**
     * Taken from the static per-id registry, so a Device rebuilt with the same id keeps the same
     * queued commands and schedule tasks.
     */
    private CommandsContainer                     commands                        = null;                                 // Контейнер команд
    /**
     * Guarded by synchronizing on the list itself in bridge_communicate, getDatapacketsCopy and
     * removeDatapackets.
     */
    private final LinkedList<Datapacket>          datapackets                     = new LinkedList<>();                   // Последние полученные от устройства пакеты данных (только пакеты
                                                                                                                          // неизвестного формата)
    private LinkedList<ActionEvent>               actionEvents                    = new LinkedList<ActionEvent>();
    private HashMap<Integer, ConfigurationRecord> crs                             = null;                                 // Записи конфигурации из устройства
    /**
     * True from the moment the device is queued with an interrogator until the next setDatashot.
     */
    private boolean                               inquiring                        = false;
    /**
     * Set through setLimit. While true, inquiryRequest publishes only a LIMIT status and the event
     * handler drops every packet.
     */
    private boolean                               limit                           = false;
    /**
     * Time in milliseconds of the last frequent request that inquiryRequest promoted to a full
     * inquiry.
     */
    private long                                  last_inquiry                    = 0;
    /**
     * Copied from the most recent StartEvent that inquiry received.
     */
    private long									  start_timestamp								= 0;

    /**
     * Handed to event-capable libraries through receiverInit in init. Each pushed packet is parsed
     * into a fresh Datashot and then published in the same two ways that inquiryRequest uses.
     */
    private DeviceHandler                         handler                         = new DeviceHandler()
                                                                                      {
                                                                                        @Override
                                                                                        public EProcResult event(DeviceInstance _instance, Packet _packet)
                                                                                        {
                                                                                            // REJECTED is what the library sees when the device
                                                                                            // is limited.
                                                                                            EProcResult result = EProcResult.REJECTED;
                                                                                            // A device over the licence limit reports nothing, events included.
                                                                                            if (limit) return result;
                                                                                            // A new shot per packet means the published data
                                                                                            // comes only from this packet and never merges with
                                                                                            // the previous snapshot.
                                                                                            Datashot datashot = new Datashot(rootInst);
                                                                                            result = ((DeviceEvInstance) _instance).event(_packet, datashot.getMeasures());
                                                                                            if (EProcResult.OK == result)
                                                                                            {
                                                                                                // Fills in the MODE measure from the local mode when
                                                                                                // the library left it unset, as inquiry does as
                                                                                                // well.
                                                                                                if (null == datashot.getMeasures().get(EIntMeasureType.MODE.getId())) datashot.getMeasures().put(EIntMeasureType.MODE.getId(),
                                                                                                                                                                                                 mode.getId());
                                                                                                datashot.setNetworkStatus(ENetworkStatus.OK);
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                // Turns a failed parse into a network status that is
                                                                                                // still published. SENSELESS is the exception: it
                                                                                                // returns at once, and the current snapshot stays
                                                                                                // untouched.
                                                                                                switch (result)
                                                                                                {
                                                                                                case BAD_CONNECTION:
                                                                                                    datashot.setNetworkStatus(ENetworkStatus.UNSTABLE);
                                                                                                    break;
                                                                                                case INVALID_DATA:
                                                                                                    datashot.setNetworkStatus(ENetworkStatus.INVALID_DATA);
                                                                                                    break;
                                                                                                case SENSELESS:
                                                                                                    return result;
                                                                                                default:
                                                                                                    datashot.setNetworkStatus(ENetworkStatus.UNSTABLE);
                                                                                                }
                                                                                            }
                                                                                            // Non-client controllers store the shot and force
                                                                                            // the communicator to send it. A client controller
                                                                                            // instead passes the full measures to the measures
                                                                                            // event handler together with the device id.
                                                                                            if (EControllerType.BY_CLIENT != project.getController().getType())
                                                                                            {
                                                                                                setDatashot(datashot);
                                                                                                if (null != rootInst.getCommunicator()) rootInst.getCommunicator().force();
                                                                                                else rootInst.log(ELogType.ERR, toString(), "Communicator is null");
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                InformEventHandler meHandler = rootInst.getMeHandler();
                                                                                                if (null != meHandler) meHandler.measuresEvent(id, datashot.getFullMeasures());
                                                                                            }
                                                                                            return result;
                                                                                        }
                                                                                      };


    /**
     * Reads the record fields, resolves the device type, and registers the device by uid in _pnps.
     * It also reads the connect delays from parameters. The optional fields keep their field
     * defaults when the record lacks them.
     */
    public Device(c5277Instance _rootInst, Project _project, Location _location, wObject _wObj, HashMap<String, Device> _pnps) throws Exception
    {
        super(_rootInst, _project, _wObj);
        location = _location;
        datashot = new Datashot(_rootInst);
        // Looks up the id in the static registry first and creates and stores a container only on
        // a miss, so at most one container exists per id.
        commands = Device.commandsByDeviceId.get(id);
        if (null == commands)
        {
            commands = new CommandsContainer(_rootInst);
            Device.commandsByDeviceId.put(id, commands);
        }
        int type_id = _wObj.get(wDict.TYPE_ID).getInteger();
        type = _project.getDevTypes().get(type_id);
        name = _wObj.get(wDict.NAME).getString();
        icon = _wObj.get(wDict.ICON).getString();
        placeId = _wObj.get(wDict.PLACE_ID).getLong();
        disabled = _wObj.get(wDict.DISABLED).getBoolean();
        if (_wObj.contains(wDict.INTERROGATE_PERIOD_ID))
        {
            interrogatePeriod = EInterrogatePeriod.fromInt(_wObj.get(wDict.INTERROGATE_PERIOD_ID).getInteger());
        }
        if (_wObj.contains(wDict.AGGREGATION_PERIOD_ID))
        {
            aggregationPeriod = EAggregationPeriod.fromInt(_wObj.get(wDict.AGGREGATION_PERIOD_ID).getInteger());
        }
        if (_wObj.contains(wDict.AGGREGATION_EVENT_ID))
        {
            aggregationEvent = EAggregationEvent.fromInt(_wObj.get(wDict.AGGREGATION_EVENT_ID).getInteger());
        }
        if (_wObj.contains(wDict.MODE))
        {
            // A present MODE value goes through setMode, which also clamps the value and may reset
            // scenario triggers. Because mode starts as SCENARIOS, a stored SCENARIOS value
            // changes nothing. A null value sets SCENARIOS directly and skips setMode.
            if (null != _wObj.get(wDict.MODE).getInteger()) setMode(EUIDeviceMode.fromInt(_wObj.get(wDict.MODE).getInteger()));
            else mode = EUIDeviceMode.SCENARIOS;
        }
        // Registers the device for lookup by the uid that CommonDevice took from the UID parameter.
        if (null != uid && !uid.isEmpty()) _pnps.put(uid, this);
        // Any failure, such as a non-numeric value like "abc" that makes parseInt throw, is
        // swallowed, and the delay keeps its value of 0.
        try
        {
            Param delayParam = getParamByType(EParamType.BEFORE_CONNECT_DELAY);
            if (null != delayParam) beforeConnDelay = Integer.parseInt(delayParam.getValue());
        } catch (Exception ex)
        {}
        try
        {
            Param delayParam = getParamByType(EParamType.AFTER_CONNECT_DELAY);
            if (null != delayParam) afterConnDelay = Integer.parseInt(delayParam.getValue());
        } catch (Exception ex)
        {}
    }

    /**
     * Builds a device container from the DEVICES list of a record. An item with vendor id 0 whose
     * device id equals the SCENARIO_BLOCKER id becomes a ScenarioBlockerDevice; every other item
     * becomes a plain Device. Each item is stored under its own id.
     */
    public static ProjectItemsContainer parse(c5277Instance _rootInst, wObject _wObj, Project _project, Location _location, HashMap<String, Device> _pnps) throws Exception
    {
        ProjectItemsContainer<Device> result = new ProjectItemsContainer<Device>(_rootInst);
        for (wObject wItem : _wObj.get(wDict.DEVICES).getItems())
        {
            int deviceId = wItem.get(wDict.DEVICE_ID).getInteger();
            int vendorId = wItem.get(wDict.VENDOR_ID).getInteger();
            Device item = null;
            if (0 == vendorId && EDeviceType.SCENARIO_BLOCKER.getId() == deviceId)
            {
                item =  new ScenarioBlockerDevice(_rootInst, _project, _location, wItem, _pnps);
            }
            else
            {
                item =  new Device(_rootInst, _project, _location, wItem, _pnps);
            }
            result.put(item.getId(), item);
        }
        return result;
    }

    /**
     * Writes the same keys that the constructor reads, on top of the base fields. A null mode is
     * written as a null number.
     */
    @Override
    public wObject getWObjs() throws Exception
    {
        wObject result = super.getWObjs();
        result.add(new wNumber(wDict.TYPE_ID, type.getId()));
        result.add(new wString(wDict.NAME, name));
        result.add(new wString(wDict.ICON, icon));
        result.add(new wNumber(wDict.PLACE_ID, placeId));
        result.add(new wNumber(wDict.DISABLED, disabled));
        result.add(new wNumber(wDict.INTERROGATE_PERIOD_ID, interrogatePeriod.getId()));
        result.add(new wNumber(wDict.AGGREGATION_PERIOD_ID, aggregationPeriod.getId()));
        result.add(new wNumber(wDict.AGGREGATION_EVENT_ID, aggregationEvent.getId()));
        result.add(new wNumber(wDict.MODE, null == mode ? null : mode.getId()));
        return result;
    }

    /**
     * Serializes the current snapshot and tags it with the device id, so the caller can tell whose
     * data it is.
     */
    public wObject getDataWObj() throws Exception
    {
        wObject result = new wObject();
        datashot.getWObj(result);
        result.add(new wNumber(wDict.ID, id));
        return result;
    }

    /**
     * Binds the library and interfaces once; it returns at once when already initialized. On a
     * failed attempt initialized stays false, so the next inquiryRequest calls init again. A
     * library instance that was already created is reused rather than loaded a second time.
     */
    public void init()
    {
        if (initialized) return;
        rootInst.log(ELogType.ERR, toString(), "init...");
        if (null == instance)
        {
            if (0 == vendorId)
            {
                EDeviceType edt = EDeviceType.fromInt(deviceId);
                switch (edt)
                {
                // A vendor-0 scenario launcher has no library. It counts as initialized at once,
                // and instance stays null.
                case SCENARIO_LAUNCHER:
                	initialized = true;
                	break;
                default:
                {
                    // Puts the vendor id above the low 16 bits. For example, vendor 2 and device 5
                    // give 2 * 65536 + 5 = 131077. The storage fork is named from both ids in hex.
                    long libraryId = vendorId * 0x10000 + deviceId;
                    String storageId = "x" + Utils.Short2Hex(vendorId) + "x" + Utils.Short2Hex(deviceId);
                    instance = rootInst.getLoader().createInstance(EContentType.DEVICE_LIBRARY, libraryId, rootInst.getStorage().fork(storageId), rootInst);
                }
                }
            }
            else
            {
                                long libraryId = vendorId * 0x10000 + deviceId;
                String storageId = "x" + Utils.Short2Hex(vendorId) + "x" + Utils.Short2Hex(deviceId);
                instance = rootInst.getLoader().createInstance(EContentType.DEVICE_LIBRARY, libraryId, rootInst.getStorage().fork(storageId), rootInst);
            }
            // Logs only for a nonzero vendor id, so a vendor-0 item that has no library stays
            // silent here.
            if (null == instance && 0 != vendorId && EDeviceType.SCENARIO_LAUNCHER.getId() != deviceId && EDeviceType.SCENARIO_BLOCKER.getId() != deviceId)
            {
                rootInst.log(ELogType.ERR, toString(), "absent instance library");
            }
        }
        if (null != instance)
        {
            // Walks to the top of the gateway chain. If gateway A is the parent of B and the
            // device sits on B, then parentGateway is B and rootGateway is A.
            Gateway parentGateway = null == gatewayId ? null : project.getGateway(gatewayId);
            Gateway gateway;
            for (gateway =parentGateway; null != gateway && null != gateway.getParentGateway(); gateway = gateway.getParentGateway()) {}
            rootGateway = gateway;
            // Direct path: the device's interface is the controller's real interface that matches
            // the owner interface's type and number.
            if (null == rootGateway)
            {
                rootInst.log(ELogType.ERR, toString(), "direct connect to controller");
                CntrInterface ownerIface = project.getControllerIfaces().get(ownerIfaceId);
                iface = null == ownerIface ? null : project.getController().getRealIface(ownerIface.getType(), ownerIface.getNum());
                // A ServerBridge interface gets a back reference to this device.
                if (null != iface && iface instanceof ServerBridge) ((ServerBridge) iface).setDevice(this);
                // Obtains or registers the interrogator for this controller interface.
                // inquiryRequest later uses it to queue the device.
                interrogator = project.getController().addInterrogator(ownerIface, ifaceInfo, (RealInterface) iface);
                EProcResult epr = ((DeviceInstance) instance).init(project.getController(), iface, getParamsMap());
                rootInst.log(ELogType.ERR, toString(), "instance init:" + epr.toString());
                // The push receiver is registered only when init returned OK or SENSELESS and the
                // library can emit events.
                if ((EProcResult.OK == epr || EProcResult.SENSELESS == epr) && instance instanceof DeviceEvInstance)
                    ((DeviceEvInstance) instance).receiverInit(handler);
                // UNSUPPORTED also counts as initialized. After a usable init the connection is
                // closed, so later work opens its own connection through connect. Any other result
                // leaves initialized false.
                if (EProcResult.OK == epr || EProcResult.SENSELESS == epr || EProcResult.UNSUPPORTED == epr)
                {
                    ((DeviceInstance) instance).disconnect();
                    initialized = true;
                }
            }
            else
            {
                // Gateway path: the interrogator is keyed by the root gateway, and the immediate
                // parent gateway is initialized lazily with that interrogator before the device
                // uses it.
                interrogator = project.getController().addInterrogator(rootGateway);
                if (!parentGateway.isInitialized()) parentGateway.init(interrogator);
                if (parentGateway.isInitialized())
                {
                    try
                    {
                        rootInst.log(ELogType.ERR, toString(), "init (gateway is ok)");
                        GatewayInterface ownerIface = project.getGatewayIfaces().get(ownerIfaceId);
                        // The parent gateway's library supplies the device's interface. A missing
                        // owner interface record throws here; the catch logs it, and the device
                        // stays uninitialized.
                        iface = parentGateway.getInstance().getNextIface(ownerIface.getNum(), ifaceInfo.getType(), ifaceInfo.getNum(), ifaceInfo.getParamsMap());
                        rootInst.log(ELogType.DBG, toString(), "got next iface:" + (null == iface ? "null" : iface.toString()) + ", info:" + ifaceInfo.toString());
                        EProcResult epr = ((DeviceInstance) instance).init(parentGateway.getInstance(), iface, getParamsMap());
                        rootInst.log(ELogType.ERR, toString(), "instance init:" + epr.toString());
                        // Same acceptance rule as the direct path, but here the connection is not
                        // closed after init.
                        initialized = EProcResult.OK == epr || EProcResult.SENSELESS == epr || EProcResult.UNSUPPORTED == epr;
                        rootInst.log(ELogType.ERR, toString(), "initialized:" + Boolean.toString(initialized));
                        if ((EProcResult.OK == epr || EProcResult.SENSELESS == epr) && instance instanceof DeviceEvInstance)
                            ((DeviceEvInstance) instance).receiverInit(handler);
                    }
                    catch (Exception ex)
                    {
                        rootInst.log(ELogType.ERR, toString(), ex);
                    }
                }
                else rootInst.log(ELogType.ERR, toString(), "gateway instance not initialized");
            }
        }
    }

    /**
     * Plain request without forcing. It is equivalent to inquiryRequest(_frequent, false).
     */
    public void inquiryRequest(boolean _frequent)
    {
    	inquiryRequest(_frequent, false);
    }
    /**
     * Publishes a status or queues the device with its interrogator. A frequent request is the
     * periodic kind, which may be skipped while the last snapshot is healthy. _forced is passed on
     * to the interrogator unchanged.
     */
    public void inquiryRequest(boolean _frequent, boolean _forced)
    {
        // Promotion rule with an example: with a 60000 ms period, a frequent request that arrives
        // at least 50000 ms after the last promoted one becomes a full request and resets the
        // timer. The 10000 ms margin keeps scheduling jitter from skipping a whole cycle.
        if (_frequent && EInterrogatePeriod.BY_LOCATION != interrogatePeriod)
        {
            long inquiry = System.currentTimeMillis();
            if (inquiry - last_inquiry >= interrogatePeriod.getPeriod() - 10000)
            {
                last_inquiry = inquiry;
                _frequent = false;
            }
        }
        // A limited device publishes a LIMIT shot, whether or not it is disabled, and does nothing
        // else.
        if (limit)
        {
            Datashot datashot = new Datashot(rootInst);
            datashot.setNetworkStatus(ENetworkStatus.LIMIT);
            if (EControllerType.BY_CLIENT != project.getController().getType())
            {
                setDatashot(datashot);
                rootInst.getCommunicator().force();
            }
            else
            {
                InformEventHandler me_handler = rootInst.getMeHandler();
                if (null != me_handler) me_handler.measuresEvent(id, datashot.getFullMeasures());
            }
        }
        else if (!disabled)
        {
            if (!initialized)
            {
                rootInst.log(ELogType.INF, toString(), "init by inquiry request");
                init();
            }
            // A device whose library failed to load or init reports INIT_FAULT; vendor 0 items
            // without a library publish nothing.
            boolean success = initialized || 0 == vendorId;
            if (initialized)
            {
            	// Scenario launchers and blockers have nothing to poll, so they are simply marked
            	// OK. For other devices, a frequent request is dropped while the last status is
            	// OK. Any non-OK status, or any non-frequent request, queues the device.
            	if (0 == vendorId && (EDeviceType.SCENARIO_LAUNCHER.getId() == deviceId || EDeviceType.SCENARIO_BLOCKER.getId() == deviceId))
                {
                	datashot.setNetworkStatus(ENetworkStatus.OK);
                }
            	else if (!(ENetworkStatus.OK == datashot.getNetworkStatus() && _frequent))
            	{
	                rootInst.log(ELogType.INF, toString(), "inquiry request" + (_frequent ? "(frequent)" : ""));
	                Interrogator interrogator = getInterrogator();
	                if (null != interrogator)
	                {
	                    // Marks the device busy until setDatashot delivers the result.
	                    inquiring = true;
	                    interrogator.addDevice(this, _forced);
	                }
	                else
	                {
	                    rootInst.log(ELogType.INF, toString(), "skip inquiry request, absent interrogator");
	                    success = false;
	                }
            	}
            }
            // success is false when an initialized device has no interrogator or the init failed.
            if (!success)
            {
                Datashot datashot = new Datashot(rootInst);
                datashot.setNetworkStatus(ENetworkStatus.INIT_FAULT);
                if (EControllerType.BY_CLIENT != project.getController().getType())
                {
                    setDatashot(datashot);
                    rootInst.getCommunicator().force();
                }
                else
                {
                    InformEventHandler meHandler = rootInst.getMeHandler();
                    if (null != meHandler) meHandler.measuresEvent(id, datashot.getFullMeasures());
                }
            }
        }
    }

    /**
     * Logs the period and runs init; it does not queue an inquiry.
     */
    public void inquiryStart()
    {
        rootInst.log(ELogType.INF, toString(), "inquiry start, period:" + interrogatePeriod.toString());
        init();
    }

    /**
     * Returns REJECTED without an instance. Otherwise it sleeps the configured delays around the
     * library connect. An exception, including an interrupted sleep, turns into FAULT. _silent is
     * not read.
     */
    public EProcResult connect(boolean _silent)
    {
        EProcResult result;
        if (null == instance) result = EProcResult.REJECTED;
        else
        {
            try
            {
                if (0 != beforeConnDelay) Thread.sleep(beforeConnDelay);
                result = ((DeviceInstance) instance).connect(null);
                if (0 != afterConnDelay) Thread.sleep(afterConnDelay);
            }
            catch (Exception ex)
            {
                result = EProcResult.FAULT;
                rootInst.log(ELogType.ERR, ex);
            }
        }
        return result;
    }

    /**
     * Besides closing the connection, this disables the library instance. The result is always OK,
     * including when there is no instance.
     */
    public EProcResult disconnect(boolean _silent)
    {
        EProcResult result = EProcResult.OK;
        if (null != instance)
        {
            ((DeviceInstance) instance).disconnect();
            instance.disable();
        }
        return result;
    }

    /**
     * Asks the library for measures and events; the answer is REJECTED unless an instance exists
     * and the device and its parent gateway are initialized. The measures go straight into
     * _datashot, and each event is routed by its type.
     */
    public EProcResult inquiry(Datashot _datashot)
    {
        EProcResult result = EProcResult.REJECTED;
        if (null != instance && isInitialized())
        {
            HashMap<Integer, Event> events = new HashMap<Integer, Event>();
            // The library gets the current time delta before every inquiry.
            instance.updateTimeDelta(rootInst.getTimeDelta());
            result = instance.inquire(_datashot.getMeasures(), events);

            if (EProcResult.OK == result && null == _datashot.getMeasures().get(EIntMeasureType.MODE.getId())) _datashot.getMeasures().put(EIntMeasureType.MODE.getId(), mode.getId());
            for (Event event : events.values())
            {
                rootInst.log(ELogType.INF, toString(), "Got event:" + event.toString());
                if (event instanceof ActionEvent)
                {
                    synchronized (actionEvents)
                    {
                        // Caps the history. At size 129, the oldest event is polled before adding,
                        // so the list never exceeds 129 events.
                        if (actionEvents.size() > 128) actionEvents.poll();
                        actionEvents.add((ActionEvent) event);
                    }
                }
                else if (event instanceof StartEvent)
                {
                	start_timestamp = ((StartEvent)event).getTimestamp();
                }
                else if (event instanceof CommandEvent)
                {
                    // A command reported by the device itself is queued as a device-originated
                    // command in this device's container.
                    commands.add(new CommandByDevice(rootInst, id, (CommandEvent) event, true), false);
                }
                else if (event instanceof ArchEvent) _datashot.addArchMeasures((ArchEvent) event);
                else if (event instanceof EventEvent) _datashot.addEvent((EventEvent) event);
                else rootInst.log(ELogType.ERR, toString(), "Unknown event type, " + event.toString());
            }
        }
        return result;
    }

    /**
     * SET_MODE always updates the local mode first and then goes to the library. Other commands
     * are rejected when they come from a scenario and the mode id is below SCENARIOS, or, from any
     * source, when the mode id is below REMOTE. An exception from the library yields REJECTED.
     */
    public EProcResult exec(Command _command)
    {
        // The first parameter byte is read unsigned. For example, byte 0xFF becomes mode id 255,
        // not -1.
        if (ECommandType.SET_MODE == _command.getType()) setMode(EUIDeviceMode.fromInt(_command.getParam()[0] & 0xFF));
        else if ((_command instanceof CommandByScenario && EUIDeviceMode.SCENARIOS.getId() > mode.getId()) || EUIDeviceMode.REMOTE.getId() > mode.getId()) return EProcResult.REJECTED;
        if (null != instance && isInitialized())
        {
            try
            {
                EProcResult result = instance.exec(_command.getType(), _command.getChannelNum(), _command.getParam());
                // A library without mode support still reports success, because the mode is
                // already stored locally.
                if (EProcResult.UNSUPPORTED == result && ECommandType.SET_MODE == _command.getType()) return EProcResult.OK;
                return result;
            } catch (Exception e)
            {
                rootInst.log(ELogType.ERR, toString(), e);
            }
        }
        return EProcResult.REJECTED;
    }

    /**
     * Delegates only to libraries that support touch; otherwise it returns false.
     */
    public boolean touch()
    {
        if (null != instance && isInitialized() && instance instanceof DeviceESInstance) return ((DeviceESInstance) instance).touch();
        return false;
    }

    /**
     * For bridge libraries, sends the packet and then pulls whatever reply is already buffered. It
     * logs the outgoing bytes as text and as hex. Only a non-empty reply is stored, and
     * getDatapacketsCopy hands it out later.
     */
    public void bridge_communicate(Datapacket _datapacket)
    {
        if (null != instance && isInitialized() && instance instanceof BridgeInstance)
        {
            rootInst.log(ELogType.INF, toString(), ">>>" + new String(_datapacket.getData()) + "[" + Utils.printHexBinary(_datapacket.getData()) + "]");
            ((BridgeInstance) instance).txAdd(_datapacket.getData());
            byte[] data = ((BridgeInstance) instance).rxPull();
            if (null != data && 0 != data.length) synchronized (datapackets)
            {
                datapackets.add(new Datapacket(0, data));
            }
        }
    }

    public boolean getEnabled()
    {
        return !disabled;
    }

    public Datashot getDatashot()
    {
        return datashot;
    }

    /**
     * Storing a shot also ends the pending-inquiry state that inquiryRequest set.
     */
    public void setDatashot(Datashot _datashot)
    {
        datashot = _datashot;
        inquiring = false;
    }

    public void addCommands(Collection<Command> _commands)
    {
        commands.addAll(_commands);
    }

    public void addCommand(Command _command)
    {
        commands.add(_command);
    }

    public CommandsContainer getCommandsContainer()
    {
        return commands;
    }

    public DeviceType getType()
    {
        return type;
    }

    public long getInqTimestamp()
    {
        return inq_timestamp;
    }

    public void setInqTimestamp(long _timestamp)
    {
        inq_timestamp = _timestamp;
    }

    /**
     * Casts without a check. The inherited instance may be any library type, and it may be null
     * after disable.
     */
    public DeviceInstance getInstance()
    {
        return (DeviceInstance) instance;// Может выдать лишнего
    }

    public EUIDeviceMode getMode()
    {
        return mode;
    }

    /**
     * Expects at least 10 parameter bytes and returns INVALID_DATA otherwise. The layout is: byte
     * 0 is the begin command type, bytes 1 to 4 the begin delay, byte 5 the end command type,
     * bytes 6 to 9 the end delay, and bytes 10 onward a SET_VALUE payload. The delays are in
     * milliseconds; toString divides them by 1000.
     */
    public EProcResult schedule(Command _command)
    {
        EProcResult result = EProcResult.OK;
        if (null != _command.getParam() && 10 <= _command.getParam().length)
        {
            try
            { // ECommandType beginEct, long beginDelay, byte[] beginParam, ECommandType endEct, long endDelay
                final ECommandType beginEct = ECommandType.fromInt(_command.getParam()[0] & 0xFF);
                final ECommandType endEct = ECommandType.fromInt(_command.getParam()[5] & 0xFF);
                // ByteBuffer reads big-endian, and the mask keeps the delay unsigned. For example,
                // bytes 00 00 27 10 give 10000 ms, and FF FF FF FF gives 4294967295 rather than
                // -1.
                ByteBuffer bb = ByteBuffer.wrap(_command.getParam(), 1, 4);
                final long beginDelay = bb.getInt() & 0xFFFFFFFFL;
                bb = ByteBuffer.wrap(_command.getParam(), 6, 4);
                final long endDelay = bb.getInt() & 0xFFFFFFFFL;
                byte[] param = null;
                // Only a SET_VALUE begin command carries a payload: every byte after index 10.
                // Other begin commands get null parameters.
                if (ECommandType.SET_VALUE == beginEct && 10 < _command.getParam().length)
                {
                    param = new byte[_command.getParam().length - 10];
                    System.arraycopy(_command.getParam(), 10, param, 0, param.length);
                }
                final Command beginCommand = new Command(rootInst, ECommandSource.SCHEDULE, beginEct, _command.getDeviceId(), _command.getChannelNum(), param, 0);
                // A CANCEL end type means no end command and no end task.
                final Command endCommand = ECommandType.CANCEL == endEct ? null : new Command(rootInst, ECommandSource.SCHEDULE, endEct, _command.getDeviceId(), _command.getChannelNum(), null, 0);
                final Device device = this;
                // The tasks are registered per channel of the original command, so they can be
                // removed by channel later.
                commands.addScheduleTask(_command.getChannelNum(), new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        rootInst.log(ELogType.INF, toString(), "schedule activated");
                        // Queues the begin command and triggers a non-frequent inquiry, so the
                        // result is read right away.
                        commands.add(beginCommand, true);
                        inquiryRequest(false);
                    }

                    @Override
                    public String toString()
                    {
                        return device.toString() + " " + beginCommand.toString() + ":" + Long.toString(beginDelay / 1000) + (null != endCommand ? "s. -> " + endCommand.toString() + ":" + Long.toString(endDelay / 1000) + "s." : "s.");
                    }
                }, beginDelay, null != endCommand ? new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        rootInst.log(ELogType.INF, toString(), "schedule done");
                        // Clears every schedule task of the channel. The end command is queued
                        // only when a nonzero end delay was given.
                        commands.removeScheduleTasks(beginCommand.getChannelNum());
                        if (0 != endDelay)
                        {
                            commands.add(endCommand, true);
                            inquiryRequest(false);
                        }
                    }
                } : null, endDelay);
            }
            catch (Exception ex)
            {
                rootInst.log(ELogType.ERR, ex);
                result = EProcResult.FAULT;
            }
        }
        else result = EProcResult.INVALID_DATA;
        return result;
    }

    /**
     * Does nothing when the id is unchanged. Ids below MANUAL are stored as MANUAL, while the log
     * and the scenarios check use the requested value. Switching to SCENARIOS resets the triggers
     * of scenarios that control this device, when a config and a scenarios block exist.
     */
    public void setMode(EUIDeviceMode _mode)
    {
        if (mode.getId() != _mode.getId())
        {
            mode = _mode.getId() < EUIDeviceMode.MANUAL.getId() ? EUIDeviceMode.MANUAL : _mode;
            rootInst.log(ELogType.INF, toString(), "Установлен режим " + _mode.toString());
            if (EUIDeviceMode.SCENARIOS.getId() == _mode.getId())
            {
                Config config = rootInst.getConfig();
                if (null != config)
                {
                    ScenariosBlock scenariosBlock = config.getScenariosBlock();
                    if (null != scenariosBlock)
                    {
                        rootInst.log(ELogType.INF, toString(), "Сброс триггеров в сецариях управляющих этим устройством");
                        scenariosBlock.resetTriggersByControlDevice(id);
                    }
                }
            }
        }
    }

    /**
     * Returns null unless an instance exists and the device is initialized. A bridge library's
     * pending reply is drained first; here only a null reply is skipped, so an empty array is
     * stored. The copy lets callers work without the lock and then remove what they handled
     * through removeDatapackets.
     */
    public LinkedList<Datapacket> getDatapacketsCopy()
    {
        LinkedList<Datapacket> result = null;
        if (null != instance && isInitialized()) synchronized (datapackets)
        {
            if (instance instanceof BridgeInstance)
            {
                byte[] data = ((BridgeInstance) instance).rxPull();
                if (null != data) datapackets.add(new Datapacket(0, data));
            }
            result = new LinkedList<Datapacket>(datapackets);
        }
        return result;
    }

    public void removeDatapackets(LinkedList<Datapacket> _datapackets)
    {
        synchronized (datapackets)
        {
            datapackets.removeAll(_datapackets);
        }
    }

    /**
     * A device behind a gateway counts as initialized only while its parent gateway is too.
     * Resetting the gateway therefore makes the device re-run init on the next inquiryRequest.
     */
    @Override
    public boolean isInitialized()
    {
        Gateway parentGateway = null == gatewayId ? null : project.getGateway(gatewayId);
        return null == parentGateway ? initialized : (initialized & parentGateway.isInitialized());
    }

    /**
     * For a plug-and-play root gateway that has a non-empty UID parameter, the controller's
     * interrogator registered under that UID takes precedence. Otherwise the interrogator stored
     * during init is returned.
     */
    public Interrogator getInterrogator()
    {
        Interrogator result = interrogator;
        if (null != rootGateway && rootGateway.getType().isPnp())
        {
            Param param = rootGateway.getParamByType(EParamType.UID);
            String gatewayUId = null == param ? null : param.getValue();
            if (null != gatewayUId && !gatewayUId.isEmpty())
            {
                Interrogator gatewayInterrogator = project.getController().getInterrogatorByGatewayUId(gatewayUId);
                if (null != gatewayInterrogator) result = gatewayInterrogator;
            }
        }
        return result;
    }

    /**
     * Compares the fields that affect how the device is polled: gateway, disabled flag, mode,
     * owner interface, period, interface info and parameters. When they all match, the cosmetic
     * fields are copied onto the old object, so it can be kept with its live state. A null
     * argument gives false.
     */
    @Override
    public boolean equals(ProjectItem _projectItem) throws Exception
    {
        boolean equal = true;
        Device oldObj = (Device) _projectItem;
        if (null != oldObj)
        {
// deviceId и vendorId не меняются
            equal &= (null == gatewayId && null == oldObj.getParentGatewayId())
                     || (null != gatewayId && null !=
                     oldObj.getParentGatewayId() && gatewayId.longValue() == oldObj.getParentGatewayId().longValue());

            // Reads the old object's private flag through its accessor; since it is the same
            // class, the access is allowed.
            equal &= disabled == oldObj.isDisabled();
            equal &= mode.getId() == oldObj.getMode().getId();

            equal &= (null == ownerIfaceId && null == oldObj.getOwnerIfaceId()) || (null != ownerIfaceId && null != oldObj.getOwnerIfaceId() && ownerIfaceId.equals(oldObj.getOwnerIfaceId()));
            equal &= interrogatePeriod.getId() == oldObj.getInterrogatePeriod().getId();

            // A null ifaceInfo on this side skips the interface comparison entirely.
            if (null != ifaceInfo) equal &= ifaceInfo.equals(oldObj.getIfaceInfo());
            equal &= params.equals(oldObj.getParams());
        }
        else equal = false;
        if (equal)
        {
// Копировать в объект вышестоящего уровня только то что не влияет на смысл записи
            oldObj.setAggregationPeriod(aggregationPeriod);
            oldObj.setAggregationEvent(aggregationEvent);
            oldObj.setPlaceId(placeId);
            oldObj.setName(name);
            oldObj.setComment(comment);
            oldObj.setIcon(icon);
        }
        return equal;
    }

    /**
     * Stops the command container and shuts down the library, logging and ignoring errors. It then
     * closes the interface and clears the binding, so a later init starts over. The container
     * stays in the static registry under this id.
     */
    @Override
    public void disable()
    {
        rootInst.log("disable for " + toString());
        commands.shutdown();
        if (null != instance)
        {
            try
            {
                ((DeviceInstance) instance).shutdown();
            }
            catch (Exception ex)
            {
                rootInst.log(ELogType.ERR, ex);
            }
        }
        if (null != iface) iface.disconnect();
        initialized = false;
        iface=null;
        instance=null;
    }

    private boolean isDisabled()
    {
        return disabled;
    }
    
    /**
     * Only setting the flag is logged; clearing it is silent.
     */
    public void setLimit(boolean _limit)
    {
        limit = _limit;
        if(_limit)
        {
        	rootInst.log(ELogType.INF, toString(), "LIMITED");
        }
    }

	public void setName(String _name)
	{
		name = _name;
	}

	public String getName()
	{
		return name;
	}

	public EInterrogatePeriod getInterrogatePeriod()
	{
		return interrogatePeriod;
	}

	public void setAggregationPeriod(EAggregationPeriod _aggregationPeriod)
	{
		aggregationPeriod = _aggregationPeriod;
	}

	public void setAggregationEvent(EAggregationEvent _aggregationEvent)
	{
		aggregationEvent = _aggregationEvent;
	}

	public void setPlaceId(Long _placeId)
	{
		placeId = _placeId;
	}

	public Long getPlaceId()
	{
		return placeId;
	}

	void setIcon(String _icon)
	{
		icon = _icon;
	}

	public boolean isInquiring()
	{
		return inquiring;
	}

	public long getStartTimestamp()
	{
		return start_timestamp;
	}

	/**
	 * Removes and returns the oldest queued event of the given type, or null if there is none. The
	 * loop walks a copy, so removing from the live list during the loop cannot throw
	 * ConcurrentModificationException.
	 */
	public ActionEvent pullActionEvents(EActionEventType _eventType)
	{
        synchronized (actionEvents)
        {
			for(ActionEvent event: new LinkedList<ActionEvent>(actionEvents))
			{
				if(event.getType() == _eventType)
				{
					actionEvents.remove(event);
					return event;
				}
			}
			return null;
		}
	}

	public DeviceHandler getHandler()
	{
		return handler;
	}

	/**
	 * Gives the class name, the id in brackets, the vendor and device ids in hex, and the name.
	 * The comment follows in parentheses only when it is not empty.
	 */
	@Override
    public String toString()
    {
        return this.getClass().getSimpleName() +
               " [" + Long.toString(id) + "]" +
               Utils.Short2Hex(vendorId) + ":" + Utils.Short2Hex(deviceId) +
               " " + name +               
               (comment.isEmpty() ? "" : " (" + comment + ")");
    }    
}

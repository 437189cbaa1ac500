/*
 * Holds one controller order and converts it to and from the wObject wire form. Incoming orders
 * pass through getOrder, which reads the type id and builds the matching subclass; each subclass
 * constructor calls back into this constructor for the common keys. Those common keys are session
 * id, serial number, UID addressing, language and the target project item. exec hands the order to
 * a target Device, and getWObjs writes the same common keys back out for subclasses to extend.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.RepeateCounter;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Gateway;
import ru.p5277.controller.base.local.ProjectItem;
import ru.p5277.controller.base.local.Service;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class Order extends RepeateCounter {
    protected c5277Instance rootInst;
    /**
     * Null for orders created locally through the serial-number constructor, and then left out of
     * getWObjs.
     */
    protected Long clientSessionId;
    protected EControllerOrderType type = null;
    protected ProjectItem item = null;
    /**
     * Nullable; an incoming order keeps null unless the SN key is present.
     */
    protected Integer sn = null;
    private boolean uidAddressing = false;
    /**
     * Stays ENG unless the incoming object carries LANG_ID.
     */
    protected ELang lang = ELang.ENG;

    /**
     * Used for orders the controller creates itself. It leaves item, session and language at their
     * defaults, and subclasses set item afterwards when they need a target.
     */
    public Order(c5277Instance _rootInst,int _sn, EControllerOrderType _type) {
        this.rootInst = _rootInst;
        this.sn = _sn;
        this.type = _type;
    }

    /**
     * A null _wObj leaves every optional field at its default. Each key is read only when contains
     * reports it, so a partial object is accepted.
     */
    public Order(c5277Instance _rootInst,Long _clientSessionId, EControllerOrderType _type, wObject _wObj) {
        this.rootInst = _rootInst;
        this.clientSessionId = _clientSessionId;
        if(null != _wObj) {
            if(_wObj.contains(wDict.SN))
                this.sn = _wObj.get(wDict.SN).getInteger();
            if(_wObj.contains(wDict.UID_ADDRESSING))
                this.uidAddressing = _wObj.get(wDict.UID_ADDRESSING).getBoolean();
            if(_wObj.contains(wDict.LANG_ID))
                this.lang = ELang.fromInt(_wObj.get(wDict.LANG_ID).getInteger());
            // Only one target is taken, with service first, then device, then gateway. An object
            // carrying both SERVICE_ID and DEVICE_ID resolves to the service, and an unknown id
            // leaves item as whatever the map lookup returns.
            if (_wObj.contains(wDict.SERVICE_ID)) {
                this.item = _rootInst.getConfig().getProject().getServices().get(_wObj.get(wDict.SERVICE_ID).getLong());
            } else if (_wObj.contains(wDict.DEVICE_ID)) {
                this.item = _rootInst.getConfig().getProject().getDevices().get(_wObj.get(wDict.DEVICE_ID).getLong());
            } else if (_wObj.contains(wDict.GATEWAY_ID)) {
                this.item = _rootInst.getConfig().getProject().getGateways().get(_wObj.get(wDict.GATEWAY_ID).getLong());
            }
        }
        this.type = _type;
    }

    /**
     * TYPE_ID is read outside the try block, so a failure there reaches the caller. A failure
     * inside a subclass constructor is logged and the method returns null, so callers must check
     * the result.
     */
    public static Order getOrder(c5277Instance _rootInst,final wObject _wObj) throws Exception {
        Order result = null;
        EControllerOrderType type = EControllerOrderType.fromInt(_wObj.get(wDict.TYPE_ID).getInteger());
        // Stays null when SESSION_ID is absent, and is then passed on as null to the constructors
        // that take it.
        Long clientSessionId = null;
        if(_wObj.contains(wDict.SESSION_ID))
            clientSessionId = _wObj.get(wDict.SESSION_ID).getLong();
        try {
            // If fromInt gave null, switching on it throws NullPointerException, which the catch
            // below turns into a logged error and a null result.
            switch(type) {
                // ScenarioExecOrder and ServerBridgeOrder get no session id here and pass null for
                // it to this class.
                case EXTERNAL_SCENARIO_EXEC:
                    result = new ScenarioExecOrder(_rootInst,type,_wObj);
                    break;
                case INQUIRE:
                    result = new InquireOrder(_rootInst,_wObj);
                    break;
                case LOCAL_PROJECT_READ:
                case LOCAL_PROJECT_RESET:
                    result = new LocalProjectOrder(_rootInst,type,_wObj);
                    break;
                case LOCAL_SCB_READ:
                case LOCAL_SCB_RESET:
                    result = new LocalSCBOrder(_rootInst,type,_wObj);
                    break;
                case CONFIGURATION_GET:
                case CONFIGURATION_SET:
                case DISCOVERY:
                    result = new ConfigurationOrder(_rootInst,clientSessionId,type,_wObj);
                    break;
                case INFO:
                    result = new DeviceInfoOrder(_rootInst,clientSessionId,_wObj);
                    break;
                case FW_UPDATE:
                    result = new DeviceFWUpdateOrder(_rootInst,clientSessionId,_wObj);
                    break;
                case BRIDGE_LINK_ACTIVATED:
                case BRIDGE_LINK_DEACTIVATED:
                case BRIDGE_DATAPACKET:
                case BRIDGE_CONNECT:
                case BRIDGE_DISCONNECT:
                    result = new BridgeOrder(_rootInst,clientSessionId,type,_wObj);
                    break;
                case VERSION_UPDATE:
                    result = new VersionUpdateOrder(_rootInst, clientSessionId,type,_wObj);
                    break;
                case SERVICE_EXEC:
                    result = new ServiceExecOrder(_rootInst,clientSessionId,_wObj);
                    break;
                case SERVER_BRIDGE:
                    result = new ServerBridgeOrder(_rootInst,_wObj);
                    break;
                // Any type without its own case becomes a plain Order carrying only the common
                // fields.
                default:
                    result = new Order(_rootInst,clientSessionId,type,_wObj);
            }
        } catch(Exception ex) {
            _rootInst.log(ELogType.ERR,ex);
        }
        return result;
    }

    /**
     * Only a Device target gets the order queued with an inquiry request. A service, a gateway or
     * a null item makes this a no-op unless a subclass overrides it.
     */
    public void exec() {
        if(null == item)
            return;
        if(item instanceof Device) {
            ((Device)item).addOrder(this);
            ((Device)item).inquiryRequest(false);
        }
    }

    /**
     * Writes TYPE_ID and LANG_ID every time, and SESSION_ID and SN only when they are non-null, so
     * the output can be fed back to the parsing constructor. type must be non-null here.
     */
    public wObject getWObjs() throws Exception {
        wObject wResult = new wObject();
        if(null != clientSessionId)
            wResult.add(new wNumber(wDict.SESSION_ID,clientSessionId));
        wResult.add(new wNumber(wDict.TYPE_ID,type.getId()));
        if(null != sn)
            wResult.add(new wNumber(wDict.SN,sn));
        wResult.add(new wNumber(wDict.LANG_ID,lang.getId()));
        // The key follows the item's runtime class in the same order the constructor reads them.
        // Any other non-null ProjectItem falls back to ITEM_ID.
        if(item instanceof Service)
            wResult.add(new wNumber(wDict.SERVICE_ID,item.getId()));
        else if(item instanceof Device)
            wResult.add(new wNumber(wDict.DEVICE_ID,item.getId()));
        else if(item instanceof Gateway)
            wResult.add(new wNumber(wDict.GATEWAY_ID,item.getId()));
        else if(null != item)
            wResult.add(new wNumber(wDict.ITEM_ID,item.getId()));

        return wResult;
    }

    public EControllerOrderType getType() {
        return type;
    }

    public ProjectItem getItem() {
        return this.item;
    }

    public boolean getUIdAddressing() {
        return uidAddressing;
    }

    public ELang getLang() {
        return this.lang;
    }

    /**
     * Gives the simple class name and type, plus the item only when one is set; type must be
     * non-null.
     */
    public String toString() {
        return this.getClass().getSimpleName() +
                ", type:" + type.toString() +
                (null == item ? "" : ", item:" + item.toString())
                ;
    }
}

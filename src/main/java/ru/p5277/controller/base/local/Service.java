/*
 * Holds one configured service of a project, built from a wObject description and written back to
 * the same keys by getWObjs. enable loads the service library and, unless the service is disabled,
 * initializes it with the parameter map and the inner handler. The loaded instance calls back
 * through that handler to queue plug-and-play and bridge orders, report device and gateway
 * packets, wake devices, attach interface detectors, load device or gateway libraries and list
 * gateways. The communicator is forced after some of these so that queued orders or new datashots
 * are acted on.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.Packet;
import c5277_interfaces.PnPInfo;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.BridgeServiceInstance;
import c5277_interfaces.instances.DeviceEvInstance;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.instances.ServiceInstance;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.InformEventHandler;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EIntMeasureType;
import ru.p5277.controller.base.enums.EServiceType;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.p5277.controller.base.local.orders.BridgeOrder;
import ru.p5277.controller.base.local.orders.PnPDevicesAddOrder;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Service extends ProjectItem<Project> {
    private final EServiceType type;
	
	private int deviceId;
    
    private Long controllerSerial;
    private int vendorId;
    private String name;
    private String comment;
    private boolean disabled;
    
    private ProjectItemsContainer<Param> params;
    private ServiceInstance instance;
    
    /**
     * Callback object given to the service instance in init; most of its methods look up project
     * items by UId and do nothing when the lookup finds nothing.
     */
    private ServiceHandler handler = new ServiceHandler() {
		@Override
		public void attach(LinkedList<PnPInfo> _pnpInfos) {
			// Infos that PnPDevicesAddOrder already reports as known are dropped; otherwise a
			// single order is queued and the communicator is forced to process it.
			if(PnPDevicesAddOrder.known(project, _pnpInfos))
				return;
			rootInst.getCommunicator().addOrder(new PnPDevicesAddOrder(rootInst, _pnpInfos));
			rootInst.getCommunicator().force();
		}
		
		@Override
		public void dettach(GatewayInstance _parentGi, Instance _instance, Integer _orderSN) {
		}

		@Override
        public EProcResult event(Instance _instance, Packet _packet) {
            // Stays REJECTED when the instance matches no branch, when its project item is
            // missing, or in the bridge branch, which never assigns it.
            EProcResult result = EProcResult.REJECTED;
            
            if(_instance instanceof DeviceEvInstance) {
            	Device device = project.getDeviceByUId(_instance.getUId());
            	// Events are handled only from the exact instance the device currently holds, so
            	// packets from any other instance with the same UId are rejected.
            	if(null != device && null != device.getInstance() && device.getInstance() == _instance) {
            		Datashot datashot = new Datashot(rootInst); 
                    // The device instance parses the packet and fills the datashot's measures map
                    // directly.
                    result = ((DeviceEvInstance)_instance).event(_packet, datashot.getMeasures());
		    		if(EProcResult.OK == result) {
						// If the instance did not report a MODE measure, it is filled from the
						// device's configured mode.
						if(null == datashot.getMeasures().get(EIntMeasureType.MODE.getId())) {
							datashot.getMeasures().put(EIntMeasureType.MODE.getId(), device.getMode().getId());
						}		    			
						datashot.setNetworkStatus(ENetworkStatus.OK);
		    		}else {
		    			// Failure results map to a network status: BAD_CONNECTION gives UNSTABLE,
		    			// INVALID_DATA gives INVALID_DATA, and any other result gives COMM_FAULT.
		    			switch(result) {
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
		    		
		    		// Controllers other than BY_CLIENT store the datashot on the device and force
		    		// the communicator; BY_CLIENT controllers pass only the full measures to the
		    		// measures handler, if one is set, and do not store the datashot.
		    		if(EControllerType.BY_CLIENT != project.getController().getType()) {
		    			device.setDatashot(datashot);
		    			rootInst.getCommunicator().force();
		    		}else {
		    			InformEventHandler meHandler = rootInst.getMeHandler();
		    			if(null != meHandler)
		    				meHandler.measuresEvent(device.getId(), datashot.getFullMeasures());
		    		}
		    	}
            } else if(_instance instanceof GatewayInstance) {
            	Gateway gateway = project.getGatewayByUId(_instance.getUId());
            	// The same identity check as for devices; the gateway receives this handler so it
            	// can make callbacks of its own.
            	if(null != gateway && null != gateway.getInstance() && gateway.getInstance() == _instance)
            		result = ((GatewayInstance)_instance).event(handler, _packet);
            } else if(_instance instanceof BridgeServiceInstance) {
            	long sessionId;
            	int localPort;
            	long sn;
            	BridgeOrder bo = null;
            	// The sequence number is a comma-separated string of three hex fields: session id,
            	// local port and sequence number, e.g. "1A,50,3" gives session 26, port 80 and sn
            	// 3.
            	String masterId = (String)_packet.getSeqNum();
            	String[] parts = masterId.split(",");
            	sessionId = Long.parseLong(parts[0], 16);
            	localPort = Integer.parseInt(parts[1], 16);
            	sn = Long.parseLong(parts[2], 16);
            	
            	try {
    	    		// Packets without data mean the bridge link was deactivated; packets with data
    	    		// become a data-packet order that carries sn.
    	    		if(null == _packet.getData()) {
    	    			bo = new BridgeOrder(rootInst, sessionId, EControllerOrderType.BRIDGE_LINK_DEACTIVATED, Service.this, localPort);
    	    		} else {
    	    			bo = new BridgeOrder(rootInst, sessionId, EControllerOrderType.BRIDGE_DATAPACKET, Service.this, localPort, sn, _packet.getData());
    	    		}
            	}catch(Exception ex) {
            		rootInst.log(ELogType.ERR, ex);
            	}
            	rootInst.getCommunicator().addOrder(bo);
            } 
            
            return result;
        }

        @Override
		public boolean isAwakeNecessary(String _UId) {
			// Delegates to the device's interrogator and answers false when the device or its
			// interrogator is absent.
			Device device = project.getDeviceByUId(_UId);
			if(null != device) {
				Interrogator interrogator = device.getInterrogator();
				if(null != interrogator)
					return interrogator.isAwakeNecessary(device);
			}
			return false;
		}

		@Override
		public void awake(String _UId) {
			// Does nothing when the device or its interrogator is absent.
			Device device = project.getDeviceByUId(_UId);
			if(null != device) {
				Interrogator interrogator = device.getInterrogator();
				if(null != interrogator)
					interrogator.awake(device);	
			}
		}

		@Override
		public void ifaceDetectorAttach(EInterfaceType _eit, InterfaceDetectHandler _idh) {
            // Attaches the handler to every detector registered for the interface type, passing
            // false; when no set is registered for that type, nothing happens.
            HashSet<InterfaceDetector> ids = project.getController().getDetectors().get(_eit);
            if(null != ids) {
            	for(InterfaceDetector detector : ids)
            		detector.attach(_idh, false);
            }
		}
		@Override
		public void ifaceDetectorDettach(EInterfaceType _eit, InterfaceDetectHandler _idh) {
            HashSet<InterfaceDetector> ids = project.getController().getDetectors().get(_eit);
            if(null != ids) {
            	for(InterfaceDetector detector : ids)
            		detector.dettach(_idh);
            }
		}
		
        @SuppressWarnings("unchecked")
		@Override
        public Instance loadInstance(int _vendorId, int _deviceId, boolean _isGateway) {
        	// The library id packs vendor into the high 16 bits, e.g. vendor 2 and device 5 give
        	// 131077.
        	return rootInst.getLoader().createInstance((_isGateway) ? EContentType.GATEWAY_LIBRARY : EContentType.DEVICE_LIBRARY, (_vendorId << 16) + _deviceId, null, rootInst);
        }
        @Override
		public LinkedList<GatewayInstance> getGateways(Integer _vendorId){
        	// Reads the project from the config rather than the item's own field, and returns null
        	// when there is none; a null vendorId matches every gateway, and gateways without a
        	// loaded instance are skipped.
        	Project project = rootInst.getConfig().getProject();
        	if(null == project)
        		return null;
        	
        	LinkedList<GatewayInstance> result = new LinkedList<GatewayInstance>();
        	for(Gateway gw : project.getGateways().values()) {
        		if((null == _vendorId || gw.getVendorId() == _vendorId) && null != gw.getInstance())
        			result.add(gw.getInstance());
        	}
        	
        	return result;
        }
    };
    
    @SuppressWarnings("unchecked")
	public Service(c5277Instance _rootInst, Project _project, wObject _wObj) throws Exception {
        super(_rootInst, _project, _wObj);

        controllerSerial = _wObj.get(wDict.SERIAL).getLong();
        type = EServiceType.fromInt(_wObj.get(wDict.TYPE_ID).getInteger());
        deviceId = _wObj.get(wDict.DEVICE_ID).getInteger();
        vendorId = _wObj.get(wDict.VENDOR_ID).getInteger();
        name = _wObj.get(wDict.NAME).getString();
        comment = _wObj.get(wDict.COMMENT).getString();
        disabled = _wObj.get(wDict.DISABLED).getBoolean();
        params = Param.parseJson(_rootInst, _wObj, this);
    }
    
    /**
     * Returns an empty container when the SERVICES key is absent; items are keyed by id, so a
     * repeated id replaces the earlier item.
     */
    public static ProjectItemsContainer parse(c5277Instance _rootInst, wObject _wObj, Project _parent) throws Exception {
        ProjectItemsContainer<Service> result = new ProjectItemsContainer<Service>(_rootInst);
        
        if(_wObj.contains(wDict.SERVICES)) {
        	for (wObject wItem : _wObj.get(wDict.SERVICES).getItems()) {
        		Service	item = new Service(_rootInst, _parent, wItem);
        		result.put(item.getId(), item);
        	}
        }
        
        return result;
    }
    
    @Override
    public wObject getWObjs() throws Exception {
    	// Writes the same keys the constructor reads, with params written as a nested array of
    	// their own descriptions.
    	wObject result = super.getWObjs();
    	
        result.add(new wNumber(wDict.SERIAL, controllerSerial));
    	result.add(new wNumber(wDict.TYPE_ID, type.getId()));
    	result.add(new wNumber(wDict.VENDOR_ID, vendorId));
    	result.add(new wNumber(wDict.DEVICE_ID, deviceId));
    	result.add(new wString(wDict.NAME, name));
    	result.add(new wString(wDict.COMMENT, comment));
    	result.add(new wNumber(wDict.DISABLED, disabled));

        wArray wParams = new wArray(wDict.PARAMS);
        
    	for(Param param : params.values())
    		wParams.add(param.getWObjs());
    	
    	result.add(wParams);
    	
    	return result;
    }
    
	public void enable() {
		// Uses the same id packing as loadInstance (vendor times 65536 plus device). The library
		// is loaded even for a disabled service, but init runs only when it is enabled; a missing
		// library is logged and leaves instance null.
		instance = (ServiceInstance)rootInst.getLoader().createInstance(EContentType.SERVICE_LIBRARY, vendorId * 65536 + deviceId, null, rootInst);
        if(null == instance) {
            rootInst.log(ELogType.ERR, toString() + " absent instance library");
        }else {
        	if(!disabled) {
	            try {
	                instance.init(getParamsMap(), handler);
	            }catch(Exception ex) {
	                rootInst.log(ELogType.ERR, ex);
	            }
        	}
        }
	}
    
	@Override
	public void disable() {
        // Mirrors enable: disable is called only on an instance that was initialized, i.e. when
        // the service is not disabled.
        if(null != instance && !disabled) {
            try {
            	instance.disable();
            }catch(Exception ex) {
            	rootInst.log(ELogType.ERR, ex);
            }
		}
	}
    
    public ServiceInstance getInstance() { return instance; } 
    public Long getControllerSerial() { return controllerSerial; }
    public EServiceType getType() { return type; }
    public String getName() { return name; }
    public String getComment() { return comment; }
    public boolean isDisabled() { return disabled; }
    public ProjectItemsContainer<Param> getParams() { return params; }
    /**
     * Returns the first param whose type id matches, or null when there is none.
     */
    public Param getParamByType(EParamType _type) {
        Param result = null;
        for(Param param : params.values()) {
            if(param.getTypeId() == _type.getId()) {
                result = param;
                break;
            }
        }
        return result;
    }
    public HashMap<Integer, String> getParamsMap(){
    	HashMap<Integer, String> result = new HashMap<Integer, String>();
    	
    	for(Param param : params.values())
    		result.put(null == param.getSubtypeId() ? param.getTypeId() : param.getSubtypeId() << 24 | param.getTypeId(), param.getValue());
    	
    	return result;
    }
    public int getVendorId() { return vendorId; }
    public int getDeviceId() { return deviceId; }
    
    // Config methods
    public void setName(String _name) { name = _name; }
    public void setComment(String _comment) { comment = _comment; }
    
    @Override
    public boolean equals(ProjectItem _projectItem) throws Exception {
    	boolean equal = true;
    	Service oldObj = (Service)_projectItem;

        if(null != oldObj) {
        	equal &= (disabled == oldObj.isDisabled());
        	equal &= (null == controllerSerial && null == oldObj.getControllerSerial() || null != controllerSerial && null != oldObj.getControllerSerial() && (controllerSerial.longValue() == oldObj.getControllerSerial().longValue()));
        	equal &= params.equals(oldObj.getParams());
        }else
        	equal = false;
        
        if(equal) {
			// Names updating
        	oldObj.setName(name);
        	oldObj.setComment(comment);
        }
        
        return equal;
    }
    
    @Override
    public String toString() {
    	// Gives the class name with id, type, name and comment, as used in log messages such as a
    	// missing library.
    	return getClass().getSimpleName() + "[" + Long.toString(getId()) + "], " + type.toString() + ", " + name + "(" + comment + ")";
    }
}

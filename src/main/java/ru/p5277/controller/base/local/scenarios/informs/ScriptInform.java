/*
 * Inform rule that hands the decision and the message content to a script class loaded by name
 * through the instance's loader. The constructor resolves the class from the parameter's first
 * field and creates it with the log handler and time delta. If the loader returns null, exec
 * always returns false. exec runs the script with device measures and an empty list for it to
 * fill, and queues an InformMessage carrying those messages only when the script returns true. The
 * clean flag, set at construction and again by reset, lets the block at the start of exec run once
 * until the next reset.
 */
package ru.p5277.controller.base.local.scenarios.informs;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.scenarios.SCDevice;
import c5277_interfaces.scenarios.SCMeasures;
import c5277_interfaces.scenarios.SCPlace;
import c5277_interfaces.scenarios.SCUser;
import c5277_interfaces.scenarios.ScenarioInstance;
import c5277_interfaces.scenarios.info.messages.Message;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import ru.p5277.common.EContentType;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Param;
import ru.p5277.controller.base.local.Place;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.User;

public class ScriptInform extends SRInform{
    private ScenarioInstance impl = null;
    private boolean clean = true;

    public ScriptInform(c5277Instance _rootInst, ScenarioParam _param) throws Exception{
        super(_rootInst, _param);
        // The class name is the layout's first field, which super leaves unused.
        String className = _param.getValue().split(",")[0];
        Class clazz = _rootInst.getLoader().getClass(EContentType.INFORM_SCRIPT, className);
        if(null != clazz){
            // The script class needs a constructor taking (LogHandler, long); if that constructor
            // is absent or fails, the exception leaves this constructor.
            impl = (ScenarioInstance)clazz.getDeclaredConstructor(LogHandler.class, long.class).newInstance(_rootInst.getLog(), _rootInst.getTimeDelta());
        }
    }

    public boolean exec(Location _location, Scenario _scenario, long _execTimestamp, Map<Long, SCMeasures> _dms, Boolean _allowed)
            throws Exception{
        if(null != impl){
		    LinkedList<Message> messages = new LinkedList<>();
            // Any exception from here on is logged and gives false, and messages the script
            // collected before it are dropped.
            try{
                if(clean){
					Map<String, SCUser> users = new HashMap<>();
					for(User user : _location.getProject().getUsers()){
						users.put(user.getLogin(), new SCUser(user.getId(), user.getLogin()));
					}
					Map<String, SCPlace> places = new HashMap<>();
					for(Place place : _location.getPlaces().values()){
						places.put(place.getName(), new SCPlace(place.getId(), place.getName()));
					}
					Map<Long, SCDevice> devices = new HashMap<>();
					for(Device device : _location.getDevices().values()){
						Map<EParamType, String> params = new HashMap<>();
						for(Param param : device.getParams().values()){
							EParamType ept = EParamType.fromId(param.getTypeId());
							if(null != ept){
                                params.put(ept, param.getValue());
                            }
						}
						devices.put(device.getId(),
                                new SCDevice(device.getId(), device.getUId(), device.getType().getId(), device.getPlaceId(), device.getName(), params));
					}
                    clean = false;
                }
                // The script fills messages during this call, and a true result is what makes the
                // message go out.
                boolean result = impl.exec(_dms, messages);
                if(result){
                    rootInst.getCommunicator().addInformMessage(new InformMessage(rootInst, param.getId(), _location.getId(), _scenario.getId(), _execTimestamp, messages));
                }
                return result;
            }catch (Exception ex){
                rootInst.log(ELogType.ERR, ex);
                return false;
            }
        }
        return false;
    }
    
    @Override
    public void reset(){
        // Makes the next exec run its initial block again.
        clean = true;
    }
}

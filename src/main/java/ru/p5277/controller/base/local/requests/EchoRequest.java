/*
 * Sends the periodic echo for an open session. When the communicator is ONLINE and a project is
 * loaded, the echo also carries the project and scenarios timestamps plus the fields a Data object
 * appends, so the server can compare sync state. On OK it corrects the instance clock offset from
 * the server time and applies the server's logging flag and log level to the project controller
 * and log. It then marks the sent data as informed and sets the state to ONLINE. INVALID_SESSION
 * closes the session, DELETED disables the communicator and returns true, and other codes and
 * exceptions return false.
 */
package ru.p5277.controller.base.local.requests;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.Data;
import ru.p5277.controller.base.Session;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

/*
Порядок синхронизации с сервером:
1. Клиент шлет прогресс по текущему проекту, если он есть
2. Клиент шлет прогресс по скриптам, если был обновлен текущий проект
3. Клиент шлет деректории, на которые хочет подписаться силами локального контролера.
5. Клиент шлет прогресс по скриптам, если был обновлен текущий проект
*/

public class EchoRequest extends Request
{
    /**
     * Holds the Data built by the latest exec so that setInformed can be called only after the
     * server answered OK. It is null when nothing was attached.
     */
    private Data data;
    
    public EchoRequest(c5277Instance _rootInst, Session _session)
    {
        super(_rootInst, _session);
    }

    @Override
    public boolean exec()
    {
        try
        {
            Config config=rootInst.getConfig();
            
            // 1,2,3,5
            wObject wBody=new wObject(wDict.BODY);
            wBody.add(new wNumber(wDict.SESSION_ID, session.getId()));
            
            // 1,2,3,5
            Project project=config.getProject();
            // Sync fields go out only while ONLINE with a project loaded. In any other case the
            // echo carries just the session id.
            if(EState.ONLINE==rootInst.getCommunicator().getEState() && null!=project)
            {
                // 1
                Long timestamp=project.getTimestamp();
                if(null!=timestamp) wBody.add(new wNumber(wDict.PROJECT_TIMESTAMP, timestamp));
                
                // 2,5
                timestamp=null==config.getScenariosBlock() ? null : config.getScenariosBlock().getTimestamp();
                if(null!=timestamp) wBody.add(new wNumber(wDict.SCENARIOS_TIMESTAMP, timestamp));
                
                // 3
                data=new Data(rootInst);
                // A new Data replaces the old one on each exec. A failed echo therefore never
                // reaches setInformed for what it sent.
                data.append(wBody);
            }
            else data=null;
            
            rootInst.log(ELogType.INF, "COMM", toString());
            // Only the communicate call is timed, so building the body and logging are left out of
            // the clock correction.
            long timestamp=System.currentTimeMillis();
            reqvPacket=new wPacket(2, rootInst.getWc().getSeqNum(), EProtocolCode.CNTR_ECHO, wBody);
            wPacket respPacket=rootInst.getWc().communicate(reqvPacket);
            long communicateTime=System.currentTimeMillis()-timestamp;
            rootInst.log(ELogType.INF, "COMM", toString()+" resp:"+EProtocolCode.fromID(respPacket.getCode()));
            
            respCode=EProtocolCode.fromID(respPacket.getCode());
            if(EProtocolCode.OK==respCode)
            {
                wObject body=respPacket.getBody();
                // Update time
                if(body.contains(wDict.TIME))
                {
                    long localTime=System.currentTimeMillis();
                    // Half the round trip is added as the one-way delay. With a 200 ms exchange, a
                    // server TIME of 10000 and a local clock reading 10150 here, serverTime is
                    // 10100 and the stored delta is -50.
                    long serverTime=body.get(wDict.TIME).getLong()+(communicateTime/2);
                    rootInst.setTimeDelta(serverTime-localTime);
                }
                
                if(body.contains(wDict.LOGGING))
                {
                    Controller controller=null==project?null:project.getController();
                    if(null!=controller)
                    {
                        boolean logging=body.get(wDict.LOGGING).getBoolean();
                        if(controller.isLogging()!=logging)
                        {
                            rootInst.log("External logging changed to "+logging);
                            controller.setLogging(logging);
                        }
                        
                        // LOG_LEVEL is read only when LOGGING is present and the project has a
                        // controller. A level sent on its own is ignored.
                        if(body.contains(wDict.LOG_LEVEL))
                        {
                            ELogLevel oldEll=rootInst.getLog().getLevel();
                            ELogLevel newEll=ELogLevel.fromInt(body.get(wDict.LOG_LEVEL).getInteger());
                            if(oldEll!=newEll)
                            {
                                rootInst.log(ELogType.WRN, "Log level: "+newEll);
                                rootInst.getLog().setLevel(newEll);
                            }
                        }
                    }
                }
                // setInformed runs only on OK. The state is then set to ONLINE whatever it was
                // before.
                if(null!=data) data.setInformed();
                rootInst.getCommunicator().setState(EState.ONLINE);
                return true;
            }
            
            if(EProtocolCode.INVALID_SESSION.getId()==respPacket.getCode())
            {
                session.close();
                return false;
            }
            
            if(EProtocolCode.DELETED.getId()!=respPacket.getCode()) return false;
            
            rootInst.getCommunicator().setState(EState.DISABLED);
            return true;
        }
        catch(Exception ex)
        {
            rootInst.log(ELogType.ERR, ex);
            return false;
        }
    }
}

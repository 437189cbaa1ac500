/*
 * Logs the controller in with its start timestamp, serial, hash and version. On OK it creates a
 * session from the returned session id, corrects the clock offset from the server time and moves
 * the communicator to ONLINE. A DELETED answer disables the communicator and returns true. Any
 * other code, or an exception, returns false.
 */
package ru.p5277.controller.base.local.requests;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EState;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class LoginRequest extends Request
{
    public LoginRequest(c5277Instance _rootInst)
    {
        // No session exists before login, so null is passed and the session is created from the
        // response instead.
        super(_rootInst, null);
    }

    public boolean exec()
    {
        try
        {
            Config config=rootInst.getConfig();
            
            wObject wBody=new wObject(wDict.BODY);
            wBody.add(new wNumber(wDict.START, rootInst.getStartTimestamp()));
            wBody.add(new wNumber(wDict.SERIAL, config.getSerial()));
            wBody.add(new wBytes(wDict.HASH, config.getHash()));
            wBody.add(new wString(wDict.VERSION, rootInst.VERSION));
            
            rootInst.log(ELogType.INF, "COMM", toString());
            long timestamp=System.currentTimeMillis();
            reqvPacket=new wPacket(2, rootInst.getWc().getSeqNum(), EProtocolCode.CNTR_LOGIN, wBody);
            wPacket respPacket=rootInst.getWc().communicate(reqvPacket);
            // Only the communicate call is timed, so the half round trip used below leaves out
            // local work.
            long communicate_time=System.currentTimeMillis()-timestamp;
            rootInst.log(ELogType.INF, "COMM", toString()+" resp:"+EProtocolCode.fromID(respPacket.getCode()));
            
            respCode=EProtocolCode.fromID(respPacket.getCode());
            if(EProtocolCode.OK==respCode)
            {
                // A SESSION_ID that cannot be read throws into the catch, and exec returns false
                // before the state is changed.
                wObject body=respPacket.getBody();

                // Accepted (session, server_time)
                rootInst.getCommunicator().createSession(body.get(wDict.SESSION_ID).getLong());
                // Update time
                if(body.contains(wDict.TIME)){
                    long localTime=System.currentTimeMillis();
                    // Example: a 400 ms exchange with a server TIME of 5000 gives a serverTime of
                    // 5200. If the local clock then reads 5300, the stored delta is -100.
                    long serverTime=body.get(wDict.TIME).getLong()+(communicate_time/2);
                    rootInst.setTimeDelta(serverTime-localTime);
                }

                // Change state
                rootInst.getCommunicator().setState(EState.ONLINE);
                
                return true;
            }
            
            // There is no INVALID_SESSION branch here. Every code other than OK and DELETED simply
            // returns false.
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

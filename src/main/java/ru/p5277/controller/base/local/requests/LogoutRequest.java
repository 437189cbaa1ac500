/*
 * Ends the current session. It closes the local session first, then sends a request carrying that
 * session's id, and reports success whatever code the server returns.
 */
package ru.p5277.controller.base.local.requests;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Session;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class LogoutRequest extends Request
{
    public LogoutRequest(c5277Instance _rootInst, Session _session)
    {
        super(_rootInst, _session);
    }

    @Override
    public boolean exec()
    {
        try
        {
            wObject wBody=new wObject(wDict.BODY);
            wBody.add(new wNumber(wDict.SESSION_ID, session.getId()));
            // The id is copied into the body before close, so the packet still carries it once the
            // session is closed locally.
            reqvPacket=new wPacket(2, rootInst.getWc().getSeqNum(), EProtocolCode.CNTR_LOGIN, wBody);

            // Disable session before send request
            session.close();
            
            rootInst.log(ELogType.INF, "COMM", toString());
            wPacket resp_packet=rootInst.getWc().communicate(reqvPacket);
            rootInst.log(ELogType.INF, "COMM", toString()+" resp:"+EProtocolCode.fromID(resp_packet.getCode()));
            
            // respCode is never set here, so getRespCode keeps SENSELESS. A reply with any code
            // counts as success, and only an exception gives false.
            return true;
        }
        catch(Exception ex)
        {
            rootInst.log(ELogType.ERR, ex);
            return false;
        }
    }
}

/*
 * Asks the server to start downloading one content type within the current session. On an OK
 * answer it keeps the content id and length the server returns, and the caller reads them through
 * the getters. The session must be non-null here, because its id is read without a check.
 * INVALID_SESSION closes that session and fails, DELETED disables the communicator yet returns
 * true, and any other code or an exception returns false.
 */
package ru.p5277.controller.base.local.requests;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EContentType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Session;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EState;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class DownloadInitRequest extends Request
{
    private EContentType ect;
    /**
     * id and length stay 0 unless exec received OK. They are also 0 after a DELETED answer, even
     * though exec then returns true, so getRespCode tells the two cases apart.
     */
    private long id;
    private int length;
    
    public DownloadInitRequest(c5277Instance _rootInst, Session _session, EContentType _ect)
    {
        super(_rootInst, _session);
        
        ect=_ect;
    }

    @Override
    public boolean exec()
    {
        try
        {
            wObject wBody=new wObject(wDict.BODY);
            wBody.add(new wNumber(wDict.SESSION_ID, session.getId()));
            wBody.add(new wNumber(wDict.CONTENT_TYPE_ID, ect.getId()));
            
            rootInst.log(ELogType.INF, "COMM", toString());
            reqvPacket=new wPacket(2, rootInst.getWc().getSeqNum(), EProtocolCode.DOWNLOAD_INIT, wBody);
            wPacket resp_packet=rootInst.getWc().communicate(reqvPacket);
            
            rootInst.log(ELogType.INF, "COMM", toString()+" resp:"+EProtocolCode.fromID(resp_packet.getCode()));
            
            respCode=EProtocolCode.fromID(resp_packet.getCode());
            if(EProtocolCode.OK==respCode)
            {
                wObject body=resp_packet.getBody();
                // If reading ID or LENGTH throws, the catch makes exec return false even though
                // respCode was already set to OK.
                id=body.get(wDict.ID).getLong();
                length=body.get(wDict.LENGTH).getInteger();
                
                return true;
            }

            if(EProtocolCode.INVALID_SESSION.getId()==resp_packet.getCode())
            {
                session.close();
                return false;
            }
            
            if(EProtocolCode.DELETED.getId()!=resp_packet.getCode()) return false;
            
            rootInst.getCommunicator().setState(EState.DISABLED);
            return true;
        }
        catch(Exception ex)
        {
            rootInst.log(ELogType.ERR, ex);
            return false;
        }
    }

    public Session getSession()
    {
        return session;
    }

    public EContentType getEct()
    {
        return ect;
    }

    public long getId()
    {
        return id;
    }

    public int getLength()
    {
        return length;
    }
}

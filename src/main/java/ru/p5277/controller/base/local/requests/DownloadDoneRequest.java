/*
 * Tells the server that one content item, named by its id, has finished downloading. The session
 * id is sent only when a session is held. Any non-OK answer is sorted into a transient or fatal
 * error type, which the caller reads after exec. An INVALID_SESSION answer closes the local
 * session, and a DELETED answer switches the communicator to DISABLED while still reporting
 * success.
 */
package ru.p5277.controller.base.local.requests;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Session;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EDownloadErrorType;
import ru.p5277.controller.base.enums.EState;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class DownloadDoneRequest extends Request
{
    /**
     * Stays null after an OK answer, and also when an exception is thrown before any answer is
     * classified.
     */
    private EDownloadErrorType errorType;
    private long contentId;
    
    public DownloadDoneRequest(c5277Instance _rootInst, Session _session, long _contentId)
    {
        super(_rootInst, _session);
        
        contentId=_contentId;
    }

    @Override
    public boolean exec()
    {
        try
        {
            wObject wBody=new wObject(wDict.BODY);
            if(null!=session) wBody.add(new wNumber(wDict.SESSION_ID, session.getId()));
            wBody.add(new wNumber(wDict.ID, contentId));
            
            rootInst.log(ELogType.INF, "COMM", toString());
            reqvPacket=new wPacket(2, rootInst.getWc().getSeqNum(), EProtocolCode.DOWNLOAD_DONE, wBody);
            wPacket respPacket=rootInst.getWc().communicate(reqvPacket);
            
            rootInst.log(ELogType.INF, "COMM", toString()+" resp:"+EProtocolCode.fromID(respPacket.getCode()));
            
            respCode=EProtocolCode.fromID(respPacket.getCode());
            if(EProtocolCode.OK==respCode) return true;
            
            // Only TRY_LATER and UNAVAILABLE count as transient. Every other non-OK code,
            // INVALID_SESSION and DELETED included, ends as FATAL.
            errorType=EDownloadErrorType.TRANSIENT;
            if(!(EProtocolCode.TRY_LATER.getId()==respPacket.getCode() || EProtocolCode.UNAVAILABLE.getId()==respPacket.getCode())) errorType=EDownloadErrorType.FATAL;
            
            if(EProtocolCode.INVALID_SESSION.getId()==respPacket.getCode())
            {
                if(null!=session) session.close();
                return false;
            }
            
            // Unknown codes return false. DELETED returns true, so the caller treats the exchange
            // as finished once the communicator is DISABLED.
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

    public EDownloadErrorType getErrorType()
    {
        return errorType;
    }
}

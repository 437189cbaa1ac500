/*
 * Fetches one chunk of a content item from the server, addressed by content id and byte offset,
 * and keeps the returned bytes for getData. A non-OK answer is sorted into a transient or fatal
 * error type, and an exception is marked FATAL too. INVALID_SESSION closes the session. DELETED
 * disables the communicator and returns true with data left null, and other codes return false.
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

public class DownloadRequest extends Request
{
    private EDownloadErrorType errorType;
    private long contentId;
    /**
     * The offset is set only in the constructor and sent as given. Each further chunk therefore
     * needs a new request built with the next offset.
     */
    private int offset;
    /**
     * Null until an OK answer arrives, and it stays null after DELETED even though exec returns
     * true.
     */
    private byte[] data;
    
    public DownloadRequest(c5277Instance _rootInst, Session _session, long _contentId, int _offset)
    {
        super(_rootInst, _session);
        
        contentId=_contentId;
        offset=_offset;
    }

    @Override
    public boolean exec()
    {
        try
        {
            wObject wBody=new wObject(wDict.BODY);
            if(null!=session) wBody.add(new wNumber(wDict.SESSION_ID, session.getId()));
            wBody.add(new wNumber(wDict.ID, contentId));
            wBody.add(new wNumber(wDict.OFFSET, offset));
            
            rootInst.log(ELogType.INF, "COMM", toString());
            reqvPacket=new wPacket(2, rootInst.getWc().getSeqNum(), EProtocolCode.DOWNLOAD, wBody);
            wPacket respPacket=rootInst.getWc().communicate(reqvPacket);
            
            rootInst.log(ELogType.INF, "COMM", toString()+" resp:"+EProtocolCode.fromID(respPacket.getCode()));
            
            respCode=EProtocolCode.fromID(respPacket.getCode());
            if(EProtocolCode.OK==respCode)
            {
                wObject body=respPacket.getBody();
                data=body.get(wDict.DATA).getBytes();
                return true;
            }

            errorType=EDownloadErrorType.TRANSIENT;
            // TRY_LATER or UNAVAILABLE keep TRANSIENT. Any other code, INVALID_SESSION and DELETED
            // included, becomes FATAL.
            if(!(EProtocolCode.TRY_LATER.getId()==respPacket.getCode() || EProtocolCode.UNAVAILABLE.getId()==respPacket.getCode())) errorType=EDownloadErrorType.FATAL;
            
            if(EProtocolCode.INVALID_SESSION.getId()==respPacket.getCode())
            {
                if(null!=session) session.close();
                return false;
            }
            
            if(EProtocolCode.DELETED.getId()!=respPacket.getCode()) return false;
            
            rootInst.getCommunicator().setState(EState.DISABLED);
            return true;
        }
        catch(Exception ex)
        {
            // Exceptions from building, sending or parsing count as FATAL, so a caller sees them
            // the same way as a hard server refusal.
            errorType=EDownloadErrorType.FATAL;
            rootInst.log(ELogType.ERR, ex);
            return false;
        }
    }

    public byte[] getData()
    {
        return data;
    }

    public EDownloadErrorType getErrorType()
    {
        return errorType;
    }
}

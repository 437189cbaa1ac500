/*
 * Base for one request-response exchange with the server. Each subclass builds reqvPacket in exec,
 * stores the decoded reply code in respCode and returns whether the exchange succeeded.
 */
package ru.p5277.controller.base.local.requests;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.Session;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wPacket;

public abstract class Request
{
    protected c5277Instance rootInst;
    protected Session session;
    protected wPacket reqvPacket;
    /**
     * Stays SENSELESS until a subclass parses a reply, so it also marks an exec that failed before
     * any answer.
     */
    protected EProtocolCode respCode=EProtocolCode.SENSELESS;

    public Request(c5277Instance _rootInst, Session _session)
    {
        session=_session;
        rootInst=_rootInst;
    }

    public abstract boolean exec();
    
    public EProtocolCode getRespCode()
    {
        return respCode;
    }
    
    public String toString()
    {
        return getClass().getSimpleName();
    }
}

/*
 * Base for server request handlers: get() maps a packet's protocol code to a handler instance, and
 * FunctionManager then calls parse() on that instance for the response.
 */
package ru.p5277.controller.base.network.functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wPacket;

public abstract class Function
{
    protected c5277Instance         rootInst;
    protected wPacket                       reqvPacket;

    public static Function get(c5277Instance _rootInst, wPacket _reqvPacket)
    {
        // Only CNTR_INFORM has a handler; any other code is logged with its low 16 bits and yields
        // null, which FunctionManager answers as unsupported.
        switch (EProtocolCode.fromID(_reqvPacket.getCode()))
        {
            case CNTR_INFORM:
                return new Inform(_rootInst, _reqvPacket);

            default:
                _rootInst.log(ELogType.ERR, "Not supported request code: " + Integer.toString(_reqvPacket.getCode() & 0x0000FFFF));
                return null;
        }
    }
    
    public Function(c5277Instance _rootInst, wPacket _reqvPacket)
    {
        rootInst = _rootInst;
        reqvPacket = _reqvPacket;
    }
    
    public abstract wPacket parse() throws Exception;
}

/*
 * Runs one server request and always returns a response packet. That packet is the handler's
 * reply, FAULT if the lookup or parsing threw, or UNSUPPORTED when there is no handler or no
 * reply.
 */
package ru.p5277.controller.base.network.functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wPacket;

public class FunctionManager
{
    public static wPacket exec(c5277Instance _rootInst, wPacket _reqvPacket)
    {
        wPacket  respPacket = null;

        try
        {
            Function function = Function.get(_rootInst, _reqvPacket);
            if (null != function)
            {
                respPacket = function.parse();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            _rootInst.log(ELogType.ERR, ex);

            respPacket = new wPacket(EProtocolCode.FAULT);
        }

        if (null == respPacket)
        {
            respPacket = new wPacket(EProtocolCode.UNSUPPORTED);
        }

        // Every response, fault and unsupported ones included, carries the request's serial
        // number.
        respPacket.setSN(_reqvPacket.getSN());

        return respPacket;
    }
}

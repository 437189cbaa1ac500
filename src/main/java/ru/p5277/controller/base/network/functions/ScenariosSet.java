/*
 * Request handler whose constructor and parse() both throw UnsupportedOperationException, so no
 * instance can be created; Function.get() never selects it.
 */
package ru.p5277.controller.base.network.functions;

import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wPacket;

public class ScenariosSet extends Function
{
    public ScenariosSet(c5277Instance _rootInst, wPacket _reqvPacket)
    {
        super(_rootInst, _reqvPacket);
        throw new UnsupportedOperationException();
    }
    
    @Override
    public wPacket parse() throws Exception
    {
        throw new UnsupportedOperationException();
    }
}

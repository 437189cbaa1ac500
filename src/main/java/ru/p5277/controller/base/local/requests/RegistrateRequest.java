/*
 * Registers a new controller with the server, sending its info text and, when one is set, an
 * allowed type id. On OK it stores the returned serial and key in the configuration and moves the
 * communicator to ONLINE. Non-OK codes and any exception, a bad serial included, return false.
 */
package ru.p5277.controller.base.local.requests;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EState;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class RegistrateRequest extends Request
{
    public RegistrateRequest(c5277Instance _rootInst)
    {
        super(_rootInst, null);
    }
    
    @Override
    public boolean exec()
    {
        wPacket respPacket;
        long serial;
        try
        {
            wObject wBody=new wObject(wDict.BODY);
            // TYPE_ID is left out entirely when no allowed type is set.
            if(null!=rootInst.getAllowedType()) wBody.add(new wNumber(wDict.TYPE_ID, rootInst.getAllowedType().getId()));                // optional
            wBody.add(new wString(wDict.INFO, rootInst.getInfo()));
            reqvPacket=new wPacket(2, rootInst.getWc().getSeqNum(), EProtocolCode.CNTR_REGISTRATE, wBody);

            rootInst.log(ELogType.INF, "COMM", toString());
            respPacket=rootInst.getWc().communicate(reqvPacket);
            rootInst.log(ELogType.INF, "COMM", toString()+" resp:"+EProtocolCode.fromID(respPacket.getCode()));

            respCode=EProtocolCode.fromID(respPacket.getCode());
            if(EProtocolCode.OK!=respCode) return false;
            
            rootInst.log(ELogType.INF, "COMM", toString()+" parse serial");
            // SERIAL arrives as hexadecimal text, so "1F" becomes 31. Text that is not valid hex
            // throws NumberFormatException, which the catch turns into false before the config is
            // touched.
            serial=Long.parseLong(respPacket.getBody().get(wDict.SERIAL).getString(), 16);
            String key=respPacket.getBody().get(wDict.KEY).getString();
            
            rootInst.getConfig().registrate(serial, key);
            rootInst.log(ELogType.INF, "COMM", toString()+" serial applied");
            
            // ONLINE is set only after registrate returns, so a failure to store the credentials
            // leaves the state as it was.
            rootInst.getCommunicator().setState(EState.ONLINE);
            
            return true;
        }
        catch(Exception ex)
        {
            rootInst.log(ELogType.ERR, ex);
            return false;
        }
    }
}

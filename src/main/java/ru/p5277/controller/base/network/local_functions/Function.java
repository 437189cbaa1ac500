/*
 * Turns one decoded request packet into a handler object and gives every handler the same prepared
 * context. The static factory picks a subclass by the packet's protocol code. That subclass's
 * constructor runs this base constructor first, so the client IP and the checked session ID are
 * set before parse builds the reply. Handlers that need a login test sessionId for null, and the
 * factory returns null for codes it does not handle.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wPacket;

public abstract class Function {
    protected c5277Instance  rootInst;
    protected wPacket        reqvPacket;
    protected String         remoteAddr;

    protected String         ipAddr = "";
    /**
     * Stays null unless the request carried a session ID that the session manager accepted;
     * subclasses read null as no valid session.
     */
    protected Long           sessionId = null;

    public static Function get(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
        switch(EProtocolCode.fromID(_reqvPacket.getCode())) {
            case CNTR_ORDER:
                return new LocalOrder(_rootInst, _reqvPacket, _remoteAddr);
            case PROJECT_READ:
                return new LocalProjectRead(_rootInst, _reqvPacket, _remoteAddr);
            case PROJECT_APPLY:
                return new LocalProjectApply(_rootInst, _reqvPacket, _remoteAddr);
            case SCENARIO_GROUP_HEADERS:
                return new LocalScenarioGroupHeaders(_rootInst, _reqvPacket, _remoteAddr);
            case SCENARIO_GROUP_GET:
                return new LocalScenarioGroupGet(_rootInst, _reqvPacket, _remoteAddr);
            case SCENARIO_GROUP_DELETE:
                return new LocalScenarioGroupDel(_rootInst, _reqvPacket, _remoteAddr);
            case SCENARIO_GROUP_APPLY:
                return new LocalScenarioGroupApply(_rootInst, _reqvPacket, _remoteAddr);
            case CNTR_DISCOVERY:
                return new LocalDiscovery(_rootInst, _reqvPacket, _remoteAddr);
            case LOGIN:
                return new LocalLogin(_rootInst, _reqvPacket, _remoteAddr);
            case LOCATION_SELECT:
                return new LocalLocationSelect(_rootInst, _reqvPacket, _remoteAddr);
            case CNTR_DATA_GET:
                return new LocalDataGet(_rootInst, _reqvPacket, _remoteAddr);
            case COMMAND:
                return new LocalCommand(_rootInst, _reqvPacket, _remoteAddr);
            case LOGOUT:
                return new LocalLogout(_rootInst, _reqvPacket, _remoteAddr);
            case DEVICE_RENAME:
                return new LocalDeviceRename(_rootInst, _reqvPacket, _remoteAddr);
            case DEVICE_REPLACE:
                return new LocalDeviceReplace(_rootInst, _reqvPacket, _remoteAddr);
            case ECHO:
                return new LocalEcho(_rootInst, _reqvPacket, _remoteAddr);
            default:
                // The code is masked to 16 bits so it logs as an unsigned number; control then
                // falls out of the switch to the null return.
                _rootInst.log(ELogType.ERR, "Not supported request code: " + Integer.toString(_reqvPacket.getCode() & 0xFFFF));
        }

        return null;
    }

    public Function(c5277Instance _rootInst, wPacket _reqvPacket, String _remoteAddr) {
        rootInst   = _rootInst;
        reqvPacket = _reqvPacket;
        remoteAddr = _remoteAddr;

        // Expects a form like '/host:5000': the first character is dropped and everything from the
        // first colon on is cut, giving 'host'; an empty address leaves ipAddr as the empty
        // string.
        if(!_remoteAddr.isEmpty()) {
            ipAddr = _remoteAddr.substring(1).split(":")[0];
        }
        //Session check
        if(_reqvPacket.getBody().contains(wDict.SESSION_ID)) {
            Long requestSessionId = _reqvPacket.getBody().get(wDict.SESSION_ID).getLong();

            // The ID is kept only when it is non-null and aliveUpdate returns true for it;
            // otherwise sessionId stays null and session-checked handlers answer INVALID_SESSION.
            if((null != requestSessionId) && (_rootInst.getSessionManager().aliveUpdate(requestSessionId))) {
                sessionId = requestSessionId;
            }
        }
    }

    /**
     * Builds the reply packet for this request; an implementation may return null, and thrown
     * exceptions are left to the caller.
     */
    public abstract wPacket parse() throws Exception;
}

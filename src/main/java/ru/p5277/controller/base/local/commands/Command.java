/*
 * Models one command sent to a device channel: its type, source, optional byte parameter,
 * timestamp, a result that stays null while pending, a retry counter and a count of dropped
 * records. Commands built locally take negative ids from a counter shared by every subclass, while
 * the wObject constructor and the explicit-id constructor keep the caller's id. getWObjs writes
 * the fields back into a wObject, with the parameter as a hex string, and the wObject constructor
 * reads that hex back, so a null parameter comes back as null.
 */
package ru.p5277.controller.base.local.commands;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicLong;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Command {
    /**
     * Limit used by hasNextRepeate, together with repeateCounter starting at 1.
     */
    public static final int MAX_REPEATING = 3;
    
    /**
     * Starts at -1 and counts down (-1, -2, ...), so locally made ids are negative and are shared
     * by every Command subclass.
     */
    protected static final AtomicLong idCounter = new AtomicLong(-1);
    
    protected c5277Instance rootInst;
    
    protected Long id;
    
    protected ECommandType type;
    
    protected ECommandSource source = ECommandSource.CLIENT;
    
    protected long deviceId;
    
    protected int channelNum;
    
    protected byte[] param;
    
    protected long timestamp;
    
    /**
     * Only the wObject constructor clears this flag; every other constructor leaves it true.
     */
    private boolean automatic = true;
    
    /**
     * Null means pending: CommandsContainer.hasOrder counts null results as open work, and cancel
     * only fails commands whose result is still null.
     */
    protected Boolean result = null;
    
    private int repeateCounter = 1;
    
    /**
     * Set by CommandsContainer.checkSize on the list head when older commands are dropped.
     */
    private int lostRecords = 0;
    
    public Command(c5277Instance _rootInst) {
        rootInst = _rootInst;
    }
    
    public Command(c5277Instance _rootInst, Long _id, ECommandType _type, long _deviceId, int _channelNum, byte[] _param, long _timestamp) {
        rootInst=_rootInst;
        
        id = _id;
        type = _type;
        deviceId = _deviceId;
        channelNum = _channelNum;
        param = _param;
        timestamp = _timestamp;
    }
    
    public Command(c5277Instance _rootInst, ECommandSource _source, ECommandType _type, long _deviceId, int _channelNum, byte[] _param, long _timestamp) {
        rootInst = _rootInst;
        
        id = idCounter.getAndDecrement();
        type = _type;
        source = _source;
        deviceId = _deviceId;
        channelNum = _channelNum;
        param = _param;
        timestamp = _timestamp;
    }
    
    public Command(c5277Instance _rootInst, wObject _wObj) throws Exception {
        rootInst=_rootInst;
        
        id = _wObj.get(wDict.ID).getLong();
        type = ECommandType.fromInt(_wObj.get(wDict.TYPE_ID).getInteger());
        deviceId = _wObj.get(wDict.DEVICE_ID).getLong();
        channelNum = _wObj.get(wDict.NUM).getInteger();
        param = null;
        String tmp = _wObj.get(wDict.PARAM).getString();
        // An empty PARAM string leaves param null, matching getWObjs, which writes null as an
        // empty string.
        if(!tmp.isEmpty()) {
            param = Utils.parseHexBinary(tmp);
        }
        timestamp = _wObj.get(wDict.TIMESTAMP).getLong();
        
        automatic = false;
    }
    
    public wObject getWObjs() throws UnsupportedEncodingException {
        wObject result = new wObject();
        
        result.add(new wNumber(wDict.ID, id));
        result.add(new wNumber(wDict.RESULT, this.result));
        result.add(new wNumber(wDict.NUM, channelNum));
        result.add(new wNumber(wDict.SOURCE_ID, source.getId()));
        result.add(new wNumber(wDict.TIMESTAMP, timestamp));
        result.add(new wNumber(wDict.TYPE_ID, type.getId()));
        result.add(new wNumber(wDict.DEVICE_ID, deviceId));
        result.add(new wString(wDict.PARAM, null == param ? "" : Utils.printHexBinary(param)));
        result.add(new wNumber(wDict.LOST, lostRecords));
        
        return result;
    }
    
    public int getRepeateCounter() {
        return repeateCounter;
    }
    
    public boolean hasNextRepeate() {
        // The counter grows on every call, even when the answer is false: calls see 1, 2, 3 and
        // return true, true, false.
        return MAX_REPEATING > (repeateCounter++);
    }
    
    public ECommandType getType() {
        return this.type;
    }
    
    public long getDeviceId() {
        return deviceId;
    }
    
    public int getChannelNum() {
        return channelNum;
    }
    
    public byte[] getParam() {
        return param;
    }
    
    public void setParameter(byte[] _param) {
        param = _param;
    }
    
    public Boolean getResult() {
        return result;
    }
    
    public void setResult(Boolean _result) {
        result = _result;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public void setTimestamp(long _timestamp) {
        timestamp = _timestamp;
    }
    
    public Long getId() {
        return id;
    }
    
    public boolean isAutomatic() {
        return automatic;
    }
    
    public void setLostRecords(int _lostRecords) {
        lostRecords = _lostRecords;
    }
    
    public int getLostRecords() {
        return lostRecords;
    }
    
    @Override
    public String toString() {
        // Prints e.g. TYPE[12:3] param:0A, adding the param and result parts only when they are
        // not null.
        return type.toString()+"["+Long.toString(deviceId)+":"+Integer.toString(channelNum)+"]"+(null == param ? "" : " param:"+Utils.printHexBinary(param))+(null == result ? "" : ", result:" + result.toString());
    }
}

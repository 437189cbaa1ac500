/*
 * One log entry. It captures the time, type and creating thread id, and renders the tag and
 * payload into text at construction. It can also give that data as a keyed wire object or as a
 * formatted line.
 */
package ru.p5277.controller.base.log;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class LogRecord {
  private ELogType      type;
  private long          timestamp;
  private long          threadId;
  private StringBuilder text;
  private SimpleDateFormat sdf;
  
  public LogRecord(long _timestamp,ELogType _type,String _tag,Object _record) {
    threadId=0;
    text=new StringBuilder();
    // Each record owns its own formatter, so toString never shares one formatter between records.
    sdf=new SimpleDateFormat("HH:mm:ss:SSS");
    
    type=_type;
    timestamp=_timestamp;
    
    threadId=Thread.currentThread().getId();
    // _tag must not be null; an empty tag gives the placeholder "[---] ".
    if(!_tag.isEmpty()) {
      text.append("[");
      text.append(_tag);
      text.append("] ");
    }
    else {
      text.append("[---] ");
    }
    // A null _record reaches the final branch and throws there. The catch appends the exception
    // text instead of the payload.
    try {
      if(_record instanceof StringBuffer) {
        text.append((StringBuffer)_record);
      }
      else if(_record instanceof StringBuilder) {
        text.append((StringBuilder)_record);
      }
      else if(_record instanceof String) {
        text.append((String)_record);
      }
      else if(_record instanceof Exception) {
        text.append("\r\n");
        text.append(((Exception)_record).toString());
        for(StackTraceElement stackTrace:((Exception)_record).getStackTrace()) {
          text.append("\r\n");
          text.append(stackTrace.toString());
        }
      }
      else if(_record instanceof Collection) {
        text.append(_record.toString());
      }
      else if(_record instanceof byte[]) {
        text.append("0x");
        text.append(Utils.printHexBinary((byte[])_record));
      }
      else if(_record instanceof Packet) {
        Packet bp=(Packet)_record;
        text.append(bp.toString());
        // ttl is the packet's age in milliseconds at logging time; a packet timestamp of 0 skips
        // it.
        if(0!=bp.getTimestamp()) {
          text.append(", ttl:"+Long.toString(System.currentTimeMillis()-bp.getTimestamp()));
        }
      }
      else {
        text.append(" log_unknown_format:");
        text.append(_record.toString());
      }
    }
    catch(Exception ex) {
      text.append(ex.toString());
      
      ex.printStackTrace();
    }
  }
  
  /**
   * Maps type id, timestamp, thread id and text onto the dictionary keys of a wObject.
   */
  public wObject getWObjs() throws UnsupportedEncodingException {
    wObject result=new wObject();
    result.add(new wNumber(wDict.TYPE,type.getId()));
    result.add(new wNumber(wDict.TIMESTAMP,timestamp));
    result.add(new wNumber(wDict.THREAD,threadId));
    result.add(new wString(wDict.TEXT,text.toString()));
    return result;
  }
  
  @Override
  public String toString() {
    // For example, thread id 26 logged at 12:05:03.042 gives "12:05:03:042[1a][tag] text".
    return sdf.format(new Date(timestamp))+"["+Long.toHexString(threadId)+"]"+text.toString();
  }
}

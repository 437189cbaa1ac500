/*
 * Base for log handlers. It keeps a log level, NORMAL by default, and a remote-logging flag.
 * Storing, listing and marking records as informed are left to subclasses. finish() does nothing
 * unless overridden.
 */
package ru.p5277.controller.base.log;

import c5277_interfaces.LogHandler;

import java.util.Collection;
import java.util.LinkedList;

import ru.p5277.controller.base.enums.ELogLevel;

public abstract class Log implements LogHandler {
  private ELogLevel   level;
  protected boolean   remoteLogging;
  
  public Log() {
    level=ELogLevel.NORMAL;
    remoteLogging=false;
  }
  
  public void finish() {}
  
  public abstract LinkedList<LogRecord> getRecords();
  public abstract void putRecord(LogRecord _record);
  public abstract void setInformed(Collection<LogRecord> _records);
  
  public ELogLevel getLevel() {
    return level;
  }
  
  public void setLevel(ELogLevel _level) {
    level=_level;
  }
  
  public void setRemoteLogging(boolean _value) {
    remoteLogging=_value;
  }
  
  public boolean getRemoteLogging() {
    return remoteLogging;
  }
}

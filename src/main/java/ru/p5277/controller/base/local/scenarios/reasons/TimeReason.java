/*
 * Decides whether a timed scenario should fire at the current minute. The constructor parses a
 * start time "H:M" and an optional repeat interval after "/" into single ints. checkState() fires
 * at the start time, and at every later repeat step within the same day. It keeps the last firing
 * moment so it fires at most once per minute.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import java.util.Calendar;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class TimeReason extends SRReason {
  private int start;
  private int repeate;
  private int lastExec;
  
  public TimeReason(c5277Instance _rootInst,ScenarioParam _param) {
    super(_rootInst,_param);
    // -1 means no baseline has been taken yet, so the first checkState call only records the
    // moment.
    lastExec=-1;
    try {
      String tmp[]=_param.getValue().split("/");
      String time=tmp[0].trim();
      String rptTime=tmp.length>1?tmp[1].trim():null;
      
      String parts[]=time.split(":");
      start=Integer.parseInt(parts[0])*HOUR+Integer.parseInt(parts[1]);
      if(null!=rptTime && !rptTime.isEmpty()) {
        parts=rptTime.split(":");
        repeate=Integer.parseInt(parts[0])*HOUR+Integer.parseInt(parts[1]);
      }
    }
    catch(Exception ex) {
      // On a parse error the trace is printed and any field not yet set keeps 0, so a bad value
      // gives start 0 and no repeat.
      ex.printStackTrace();
    }
  }

  public boolean validate(ScenarioParam _param) {
    boolean valid=true;
    return valid;
  }

  @Override
  public Boolean checkState(long _timestamp, Calendar _calendar,StringBuilder _logSB) {
    boolean result=false;
    int days=_calendar.get(Calendar.DAY_OF_MONTH);
    int curTime=_calendar.get(Calendar.HOUR_OF_DAY)*HOUR+_calendar.get(Calendar.MINUTE);
    // Adding the day of month keeps the same clock minute on different days distinct for the
    // lastExec comparison.
    int total=days*DAY+curTime;
    // The first call never fires, even when it lands exactly on the start minute.
    if(-1==lastExec) {
      lastExec=total;
    }
    else {
      // Polling more often than once a minute would otherwise fire several times in the same
      // matching minute.
      if(lastExec!=total) {
        // With repeate 0 only the exact start minute matches; curTime>=start stops repeat matches
        // before the start time of the day.
        if(curTime==start || (0!=repeate && curTime>=start && 0==(curTime-start)%repeate)) {
          lastExec=total;
          result=true;
        }
      }
    }
    return result;
  }
}

/*
 * Turns a stream of execute signals into timed permissions, with an optional repeat schedule. The
 * parameter holds "wait,flag[,r1,r2,r3]". isAllowed() walks a state machine from FALSE through
 * WAIT and TRUE_1..TRUE_3 to TRUE_N, with deliberate case fall-through, so one call can pass
 * several stages. A false signal, or reset(), returns it to FALSE.
 */
package ru.p5277.controller.base.local.scenarios.triggers;

import java.text.ParseException;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class CommonTrigger extends SRTrigger {
  private enum EState {
    FALSE,
    WAIT,
    TRUE_1,
    TRUE_2,
    TRUE_3,
    TRUE_N
  }
  
  private EState state;
  
  private long waitTime;
  private boolean repeate;
  private long repeateTime1;
  private long repeateTime2;
  private long repeateTime3;
  
  /**
   * Start of the current interval; it moves forward by whole intervals, not to the call time, so
   * the schedule does not drift with late calls.
   */
  private long timestamp;
  
  public CommonTrigger(c5277Instance _rootInst,ScenarioParam _param) throws ParseException {
    super(_rootInst,_param);
    state=EState.FALSE;
    
    // Missing fields or non-numeric values make the constructor throw; r1..r3 are read only when
    // the flag is "1".
    String parts[]=_param.getValue().split(",");
    waitTime=Long.parseLong(parts[0]);
    repeate=parts[1].equals("1");
    if(repeate) {
      repeateTime1=Long.parseLong(parts[2]);
      repeateTime2=Long.parseLong(parts[3]);
      repeateTime3=Long.parseLong(parts[4]);
    }
  }

  public boolean validate(ScenarioParam _param) {
    boolean valid=true;
    return valid;
  }

  @Override
  public Boolean isAllowed(long _execTimestamp,Boolean _needExecute) {
    Boolean result=null;
    // Intervals are compared against the call timestamp divided by 1000.
    _execTimestamp/=1000L;
    // A false signal returns false only on the first transition out of an active state; while
    // already FALSE it returns null.
    if(null!=_needExecute && !_needExecute) {
      if(EState.FALSE!=state) {
        state=EState.FALSE;
        timestamp=0;
        result=false;
      }
    }
    else {
      // No case ends with break: each stage falls into the next. Example: waitTime 0 with a true
      // signal goes FALSE to WAIT to TRUE_1 in one call and returns true.
      switch(state) {
        case FALSE: {
          if(null!=_needExecute && _needExecute) {
            state=EState.WAIT;
            timestamp=_execTimestamp;
          }
        }
        case WAIT: {
          // Every stage tests for a non-null signal, so a null input advances nothing and returns
          // null.
          if(null!=_needExecute && _execTimestamp-timestamp>=waitTime) {
            state=EState.TRUE_1;
            timestamp+=waitTime;
            result=true;
          }
        }
        case TRUE_1: {
          if(null!=_needExecute && repeate && _execTimestamp-timestamp>=repeateTime1) {
            state=EState.TRUE_2;
            timestamp+=repeateTime1;
            // A zero interval moves to the next stage without signalling again.
            if(0!=repeateTime1) {
              result=true;
            }
          }
        }
        case TRUE_2: {
          if(null!=_needExecute && repeate && _execTimestamp-timestamp>=repeateTime2) {
            state=EState.TRUE_3;
            timestamp+=repeateTime2;
            if(0!=repeateTime2) {
              result=true;
            }
          }
        }
        case TRUE_3:
        // TRUE_N falls back into this case on each later call, so repeats continue every
        // repeateTime3.
        case TRUE_N: {
          if(null!=_needExecute && repeate && _execTimestamp-timestamp>=repeateTime3) {
            state=EState.TRUE_N;
            timestamp+=repeateTime3;
            if(0!=repeateTime3) {
              result=true;
            }
          }
        }
      }
    }
    return result;
  }

  @Override
  public void reset() {
    state=EState.FALSE;
    timestamp=0;
  }

  @Override
  public String toString() {
    StringBuilder sb=new StringBuilder();
    sb.append(waitTime).append(",");
    if(repeate) {
      sb.append("repeate:");
      sb.append(repeateTime1).append(",");
      sb.append(repeateTime2).append(",");
      sb.append(repeateTime3).append(",");
    }
    sb.append(" ").append(state).append(" timestamp:").append(timestamp);
    return sb.toString();
  }
}

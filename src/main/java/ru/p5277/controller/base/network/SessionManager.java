/*
 * Tracks random session ids against their last activity time. All access is synchronized on the
 * map. Sessions expire lazily: every aliveUpdate call purges stale entries before checking and
 * refreshing the requested id.
 */
package ru.p5277.controller.base.network;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.controller.base.c5277Instance;

public class SessionManager {
  public static final long DEFAULT_TTL = 300000L;
  
  private c5277Instance rootInst;
  private HashMap<Long,Long> sessionIds;
  private SecureRandom secureRandom;
  
  public SessionManager(c5277Instance _rootInst) {
    rootInst=_rootInst;
    sessionIds=new HashMap<>();
    secureRandom=new SecureRandom();
  }
  
  public long createSession() {
    long sessionId;
    synchronized(sessionIds) {
      // Clearing the sign bit makes the first candidate non-negative.
      sessionId=secureRandom.nextLong() & 0x7FFFFFFFFFFFFFFFL;
      // A candidate already in use is redrawn, so ids are unique among live sessions.
      while(null!=sessionIds.get(sessionId)) {
        sessionId=secureRandom.nextLong();
      }
      
      sessionIds.put(sessionId,rootInst.getCurrentTime());
    }
    return sessionId;
  }
  
  public void closeSession(long _sessionId) {
    synchronized(sessionIds) {
      sessionIds.remove(_sessionId);
    }
  }
  
  public boolean aliveUpdate(long _sessionId) {
    boolean isAlive;
    synchronized(sessionIds) {
      try {
        // Keys are copied first so entries can be removed while iterating.
        for(Long id:new LinkedList<>(sessionIds.keySet())) {
          // The comparison is strict: last activity at T expires at T+300001, not at T+300000.
          if(DEFAULT_TTL<(rootInst.getCurrentTime()-sessionIds.get(id))) {
            sessionIds.remove(id);
          }
        }
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
      // Because the purge runs first, an expired session reports false and is not revived.
      isAlive=null!=sessionIds.get(_sessionId);
      if(isAlive) {
        sessionIds.put(_sessionId, rootInst.getCurrentTime());
      }
    }
    return isAlive;
  }
}

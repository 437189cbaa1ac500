/*
 * Base thread for a network link. It holds the owning instance, the receive handler and an enabled
 * flag. shutdown() clears the flag and closes the link, ignoring any failure.
 */
package ru.p5277.controller.base.network;

import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.wPacket;

public abstract class Connector  extends Thread {
  protected c5277Instance  rootInst;
  protected boolean        enabled;
  protected RecvHandler    handler;

  public Connector(c5277Instance _rootInst,RecvHandler _handler) {
    enabled=true;
    rootInst=_rootInst;
    handler=_handler;
  }
  
  public abstract void send(wPacket _packet) throws Exception;
  
  public void shutdown() {
    enabled=false;
    try {
      close();
    }
    catch(Exception e) {
    }
  }
  
  public abstract void close();
}

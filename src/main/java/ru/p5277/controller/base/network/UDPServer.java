/*
 * Runs a UDP endpoint on one port. It binds a broadcast-capable, non-blocking channel and hands it
 * to a UDPConnector with a handler. The handler parses each datagram as a wPacket and logs it.
 * Requests are answered through LocalFunctionManager, back to the sender address over the same
 * connector.
 */
package ru.p5277.controller.base.network;

import c5277_interfaces.enums.ELogType;

import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.pp.w5277c.wprot.links.WLink;
import ru.pp.w5277c.wprot.wPacket;

public class UDPServer {
  private int          port;
  private UDPConnector connector;
  private RecvHandler  handler;
  private c5277Instance rootInst;
  
  public UDPServer(c5277Instance _rootInst,int _port) {
    rootInst=_rootInst;
    port=_port;
    handler=new RecvHandler() {
      @Override
      public boolean recv(WLink _wLink,String _addr,Connector _connector) {
        try {
          wPacket packet=new wPacket(_wLink);
          _rootInst.log(ELogType.DBG,"UDPServer","got packet:"+packet.toString(EProtocolCode.ABSENT));
          // The checks are exclusive: a 250 ms parse logs only an error, a 150 ms parse only a
          // warning, and 10 ms or less nothing.
          if(packet.getParseTime()>200) {
            _rootInst.log(ELogType.ERR,"UDPServer","parse time:"+Long.toString(packet.getParseTime())+"ms.");
          }
          else if(packet.getParseTime()>10) {
            _rootInst.log(ELogType.WRN,"UDPServer","parse time:"+Long.toString(packet.getParseTime())+"ms.");
          }
          
          if(_rootInst.isProtocolLogging()) {
            _rootInst.log(ELogType.DBG,":",packet.getBody().toJSON(wDict.ACTION));
          }
          
          // Only requests get a reply, sent to the address the datagram came from.
          if(packet.isRequest()) {
            ((UDPConnector)_connector).send(LocalFunctionManager.exec(_rootInst,packet,_addr),_addr);
          }
          return true;
        } catch(Exception ex) {
          ex.printStackTrace();
          // A packet that fails to parse or to be answered is dropped; the server keeps serving.
          return true;
        }
      }
    };
    DatagramChannel channel=null;
    try {
      channel=DatagramChannel.open();
      // Broadcast is allowed on the channel.
      channel.setOption(StandardSocketOptions.SO_BROADCAST,true);
      // Non-blocking mode matches the connector's sleep-and-poll receive loop.
      channel.configureBlocking(false);
      // SO_REUSEADDR must be set before bind to take effect.
      channel.setOption(StandardSocketOptions.SO_REUSEADDR,true);
      // A port-only address binds on all local interfaces.
      channel.bind(new InetSocketAddress(_port));
      // Creating the connector starts its receive thread.
      connector=new UDPConnector(_rootInst,channel,handler);
    }
    catch(Exception ex) {
      // If open or bind fails there is no connector, and shutdown does nothing; an opened channel
      // is closed.
      ex.printStackTrace();
      try {
        if(null!=channel) channel.close();
      } catch(Exception ex1) {
      }
    }
  }
  
  public void shutdown() {
    // The connector is null when setup failed, so there is nothing to close.
    if(null!=connector) {
      connector.close();
    }
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }
}

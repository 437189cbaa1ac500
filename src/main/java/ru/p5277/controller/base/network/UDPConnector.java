/*
 * Receives datagrams on a polling thread and passes each one, with the sender address, to the
 * handler. The handler's result decides whether to keep listening. send() serializes a packet and
 * sends it to a "host:port" string; this is the same format the receive side gives the handler.
 * close() ends the loop by closing the channel and clearing the reference.
 */
package ru.p5277.controller.base.network;

import c5277_interfaces.enums.ELogType;

import java.io.EOFException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.wPacket;

public class UDPConnector  extends Connector{
  /**
   * 1024*8*1024 = 8,388,608 bytes; receive discards any part of a datagram that does not fit.
   */
  private static final int MAX_BUFFER_SIZE=1024*8*1024;
  
  private DatagramChannel channel;
  private ByteBuffer      buffer;
  
  /**
   * Класс реализует работу серверной части с присоединённым клиентом
   * @param _rootInst - корневой объект
   * @param _channel - канал взаимодействия
   * @param _handler - обработчик результатов приёма.
   */
  public UDPConnector(c5277Instance _rootInst,DatagramChannel _channel,RecvHandler _handler) {
    super(_rootInst,_handler);
    channel=_channel;
    
    buffer=ByteBuffer.allocateDirect(MAX_BUFFER_SIZE);
    buffer.order(ByteOrder.nativeOrder());
    // The thread starts here, after channel and buffer are set, so run() sees both.
    start();
  }

  @Override
  public void run() {
    try {
      // The loop stops when close() clears the channel, on a break after EOF or closed channel, or
      // when the handler asks to stop.
      while(null!=channel) {
        try {
          // The channel is expected to be non-blocking, so the short sleep keeps this poll loop
          // from spinning.
          Thread.sleep(10);
          // In non-blocking mode receive returns null and reads nothing when no datagram is
          // waiting; the buffer then stays empty.
          SocketAddress addr=channel.receive(buffer);
          // flip turns the bytes just written into the readable range; a limit of 0 means nothing
          // arrived.
          buffer.flip();
          if(0!=buffer.limit()) {
            byte received[]=new byte[buffer.limit()];
            buffer.get(received);
            ByteWLink _wlink=new ByteWLink(received,null);

            // Removing "/" from the socket address string leaves the "host:port" form that send()
            // parses back. A false return closes the channel and ends the thread.
            boolean keep_connection=handler.recv(_wlink,addr.toString().replace("/",""),this);
            if(!keep_connection) {
              channel.close();
              return;
            }
          }
          // Clearing resets the shared buffer for the next datagram.
          buffer.clear();
        }
        catch(SocketTimeoutException ex) {
          // таймаут приёма игнорируется
        }
        catch(EOFException ex) {
          try {
            channel.close();
          } catch(Exception ex1) {
          }
          break;
        }
        catch(ClosedChannelException ex) {
          try {
            channel.close();
          } catch(Exception ex1) {
          }
          break;
        }
      }
    }
    catch(Exception ex) {
      // Any other failure closes the channel and ends the thread after printing the trace.
      try {
        channel.close();
      } catch(Exception ex1) {
      }
      ex.printStackTrace();
    }
  }

  @Override
  public void close() {
    try {
      channel.close();
    }
    catch(Exception ex) {
    }
    // A null channel is what the run loop tests to stop.
    channel=null;
  }

  public void send(wPacket _packet,String _addr) throws Exception {
    if(null!=_packet) {
      long timestamp=System.currentTimeMillis();
      ByteWLink _wlink=new ByteWLink(null,null);
      _packet.write(_wlink);
      // The bytes are taken before the link is closed.
      ByteBuffer bb=ByteBuffer.wrap(_wlink.getBytes());
      _wlink.close();
      // The address must be "host:port"; the port follows the last colon, so an IPv6 host
      // ("[::1]:port") keeps its own colons.
      int colon=_addr.lastIndexOf(':');
      channel.send(bb,new InetSocketAddress(_addr.substring(0,colon),Integer.parseInt(_addr.substring(colon+1))));
      // delta covers serialization and the send call, in milliseconds.
      long delta=(System.currentTimeMillis()-timestamp);
      // The JSON body is added to the debug line only when protocol logging is on.
      if(rootInst.isProtocolLogging()) {
        rootInst.log(ELogType.DBG,"UDP>"+_packet.toString(EProtocolCode.ABSENT)+"["+Long.toString(delta)+"ms]"+_packet.getBody().toJSON(wDict.ACTION));
      }
      else {
        rootInst.log(ELogType.DBG,"UDP>"+_packet.toString(EProtocolCode.ABSENT)+"["+Long.toString(delta)+"ms]");
      }
    }
  }

  @Override
  public void send(wPacket _packet) throws Exception {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}

/*
 * Carries packets over TCP as a client or as a server, and init chooses the mode by whether an IP
 * address was given. In client mode, connect opens one socket to addr:port, and communicate reuses
 * it for every exchange until disconnect closes it. In server mode, init binds a listening socket,
 * and each communicate call accepts one peer, writes, reads once and closes it. Both paths write
 * only a request that has data and read only when the expected size is nonzero. A full read gives
 * OK, a short one PARTIAL, and failures BAD_CONNECTION.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.ELogLevel;

public class TCP_IP extends RealInterface {
  /**
   * Milliseconds; passed to the base constructor and used as the connect, accept and read timeout
   * when the parameters give none.
   */
  private static final long TIMEOUT = 3000L;
  private c5277Instance rootInst;
  private String addr;
  private int port;
  private ServerSocket sSocket = null;
  private Socket socket = null;
  private int timeout = (int) TIMEOUT;

  public TCP_IP(c5277Instance _rootInst) throws Exception {
    super(EInterfaceType.TCP_IP, null, TIMEOUT);
    rootInst = _rootInst;
  }

  @Override
  public EProcResult init(HashMap<Integer, String> _params) {
    try {
      addr = _params.get(EParamType.IP_ADDR.getId());
      String port_str = _params.get(EParamType.NET_PORT.getId());
      // A missing or non-numeric TIMEOUT parameter is ignored, so the default or the value from an
      // earlier init stays.
      try {
        timeout = Integer.parseInt(_params.get(EParamType.TIMEOUT.getId()));
      } catch (Exception ex) {
      }
      // Without a port neither mode is set up: init only logs a warning and still returns OK, so a
      // later connect returns SENSELESS while port is 0.
      if (null == port_str || port_str.isEmpty()) {
        rootInst.log(ELogType.WRN, toString() + " absent ip address or port");
      } else {
        port = Integer.parseInt(port_str);
        if (null == addr || addr.isEmpty() ) {
          rootInst.log(ELogType.INF, toString() + " server mode");
          // In server mode the listening socket is bound here in init, and its accept timeout is
          // set before the bind; one bound by an earlier init is closed first.
          if (null != sSocket)
            sSocket.close();
          sSocket = new ServerSocket();
          sSocket.setSoTimeout(timeout);
          sSocket.bind(new InetSocketAddress(port));
        } else {
          rootInst.log(ELogType.INF, toString() + " client mode");
        }
      }
    }
    catch (Exception ex) {
      rootInst.log(ELogType.ERR, ex);
      return EProcResult.FAULT;
    }
    // Parameters are kept only when init succeeds; on FAULT the earlier ones stay in place.
    params = _params;
    return EProcResult.OK;
  }

  @Override
  public synchronized EProcResult connect(HashMap<Integer, String> _params) {
    // In server mode connect does nothing and returns OK, because peers are accepted per exchange
    // in communicate.
    if (null == sSocket) {
      if (null == addr || addr.isEmpty() || 0 == port)
        return EProcResult.SENSELESS;

      try {
        socket = new Socket();
        // The same timeout bounds both the connect attempt and every later read on this socket.
        socket.connect(new InetSocketAddress(addr, port), timeout); //timeout in ms
        socket.setSoTimeout(timeout);
        connected.set(true);
      } catch (Exception ex) {
        // The full exception is logged only when the log level's id is at least PANIC's id;
        // otherwise only its text is logged.
        if (ELogLevel.PANIC.getId() <= rootInst.getLog().getLevel().getId())
          rootInst.log(ELogType.ERR, ex);
        else
          rootInst.log(ELogType.ERR, ex.toString());
        return EProcResult.BAD_CONNECTION;
      }
    }
    return EProcResult.OK;
  }

  @Override
  public EProcResult disconnect() {
    // Errors on close are ignored, and the socket is dropped either way, so in client mode
    // communicate returns BAD_CONNECTION until connect runs again.
    if (null != socket) {
      try {
        socket.close();
      } catch (Exception ex) {
      }
      socket = null;
    }
    connected.set(false);
    return EProcResult.OK;
  }

  @Override
  public synchronized Packet communicate(Packet _reqvPacket, final int _expectedSize, final long _timeout, final boolean _silent) {
    // The client socket is checked first, so an open client connection takes precedence over a
    // listening socket.
    if (null != socket) {
      try {
        if (null != _reqvPacket && 0 != _reqvPacket.getData().length) {
          // Traffic is logged unless the call is silent; silent calls are still logged when the
          // log level's id reaches PANIC's id.
          if (!_silent || ELogLevel.PANIC.getId() <= rootInst.getLog().getLevel().getId())
            rootInst.log(ELogType.INF, toString() + " SEND", "[" + Integer.toString(_reqvPacket.getLength()) + "]" + Utils.Bytes2Hex(_reqvPacket.getData()));

          socket.getOutputStream().write(_reqvPacket.getData());
          socket.getOutputStream().flush();
        }

        if (0 != _expectedSize) {
          byte[] buffer = new byte[_expectedSize];
          // A single read may return fewer bytes than expected, which gives PARTIAL, or -1 at end
          // of stream, when the peer has closed the connection.
          int size = socket.getInputStream().read(buffer, 0, _expectedSize);
          if (0 > size)
            return new Packet(EProcResult.BAD_CONNECTION);
          // For example, expecting 8 bytes and reading 5 gives a PARTIAL packet built from the
          // 8-byte buffer with size 5.
          Packet respPacket = new Packet(_expectedSize == size ? EProcResult.OK : EProcResult.PARTIAL, buffer, size);
          if (!_silent || ELogLevel.PANIC.getId() <= rootInst.getLog().getLevel().getId())
            rootInst.log(ELogType.INF, toString() + " RECV", respPacket.getResult() + (EProcResult.OK != respPacket.getResult() && EProcResult.PARTIAL != respPacket.getResult() ? "" : " [" + Integer.toString(respPacket.getLength()) + "]" + Utils.Bytes2Hex(respPacket.getData())));
          return respPacket;
        } else {
          // With nothing expected, the exchange succeeds once the write, if any, is flushed.
          return new Packet(EProcResult.OK);
        }
      } catch (Exception ex) {
        // Any I/O error, read timeouts included, is logged and reported as BAD_CONNECTION, and the
        // client socket stays open.
        rootInst.log(ex);
        return new Packet(EProcResult.BAD_CONNECTION);
      }
    } else
    if (null != sSocket) {
      // Each server-mode exchange accepts a fresh connection, which is closed when the exchange
      // ends.
      Socket peerSocket = null;
      try {
        // accept waits at most the timeout set before bind, and a timeout here returns
        // BAD_CONNECTION without logging.
        peerSocket = sSocket.accept();
        // Reads from the accepted peer use the per-call timeout, not the configured one.
        peerSocket.setSoTimeout((int) _timeout);

        if (null != _reqvPacket && 0 != _reqvPacket.getData().length) {
          if (!_silent || ELogLevel.PANIC.getId() <= rootInst.getLog().getLevel().getId())
            rootInst.log(ELogType.INF, toString() + " SEND", "[" + Integer.toString(_reqvPacket.getLength()) + "]" + Utils.Bytes2Hex(_reqvPacket.getData()));

          peerSocket.getOutputStream().write(_reqvPacket.getData());
          peerSocket.getOutputStream().flush();
        }

        if (0 != _expectedSize) {
          byte[] buffer = new byte[_expectedSize];
          int size = peerSocket.getInputStream().read(buffer, 0, _expectedSize);
          if (0 > size)
            return new Packet(EProcResult.BAD_CONNECTION);
          Packet respPacket = new Packet(_expectedSize == size ? EProcResult.OK : EProcResult.PARTIAL, buffer, size);
          // Closed before logging; the finally block calls close again, and any error there is
          // ignored.
          peerSocket.close();
          if (!_silent || ELogLevel.PANIC.getId() <= rootInst.getLog().getLevel().getId())
            rootInst.log(ELogType.INF, toString() + " RECV", respPacket.getResult() + (EProcResult.OK != respPacket.getResult() && EProcResult.PARTIAL != respPacket.getResult() ? "" : " [" + Integer.toString(respPacket.getLength()) + "]" + Utils.Bytes2Hex(respPacket.getData())));
          return respPacket;
        } else {
          return new Packet(EProcResult.OK);
        }
      } catch (SocketTimeoutException ex) {
        return new Packet(EProcResult.BAD_CONNECTION);
      } catch (Exception ex) {
        rootInst.log(ex);
        return new Packet(EProcResult.BAD_CONNECTION);
      } finally {
        try {
          if (null != peerSocket)
            peerSocket.close();
        } catch (Exception ex) {
        }
      }
    } else
      return new Packet(EProcResult.BAD_CONNECTION);
  }

  @Override
  public String toString() {
    // In server mode the address part shows as null or empty.
    return super.toString() + ":" + addr + ":" + Integer.toString(port);
  }
}

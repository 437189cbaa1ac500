/*
 * Sends packets as UDP datagrams, either to one address and port or, when the BROADCAST parameter
 * is 1, to the broadcast address of each up, non-loopback network interface. connect merges the
 * given parameters into params, reads the address, port, broadcast flag and timeout, and opens a
 * new DatagramSocket for communicate to use. communicate returns BAD_CONNECTION until connect has
 * run. In unicast mode it waits for one reply datagram. In broadcast mode a BroadcastReceiver
 * thread collects every reply arriving within the per-call timeout into a PacketList, each reply
 * tagged with its sender's address.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.PacketList;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.ELogLevel;

public class UDP_IP extends RealInterface {
    private static final long TIMEOUT = 3000L;
    private c5277Instance rootInst;
    private DatagramSocket socket;
    private String addr;
    private int port;
    private boolean broadcast = false;
    private int timeout = (int) TIMEOUT;
    private BroadcastReceiver bReceiver = null;

    /**
     * Background reader for broadcast replies: it loops on receive until disabled and adds each
     * datagram to its list as a Packet, so replies from many senders are kept, not just the first.
     */
    public class BroadcastReceiver extends Thread {
        private DatagramSocket socket;
        private int expectedSize;
        private boolean silent;
        /**
         * volatile so the loop sees disable when it is called from the thread running communicate.
         */
        private volatile boolean enabled = true;
        private PacketList packetsList = new PacketList();

        public BroadcastReceiver(DatagramSocket _socket, int _expectedSize, boolean _silent) {
            super();
            socket = _socket;
            expectedSize = _expectedSize;
            silent = _silent;
            // The list reports OK even when empty, so a broadcast that gets no replies still
            // succeeds.
            packetsList.setResult(EProcResult.OK);
        }

        @Override
        public void run() {
            byte[] buffer = new byte[expectedSize];
            while (enabled) {
                try {
                    DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                    // Blocks up to the socket timeout that communicate set before starting the
                    // thread; a timeout is swallowed so the loop can check enabled again.
                    socket.receive(response);
                    int size = response.getLength();
                    Packet respPacket = new Packet(expectedSize == size ? EProcResult.OK : EProcResult.PARTIAL, buffer, size);
                    if (!silent || ELogLevel.PANIC.getId() <= rootInst.getLog().getLevel().getId())
                        rootInst.log(ELogType.INF, UDP_IP.this.toString() + " RECV", respPacket.getResult() + (EProcResult.OK != respPacket.getResult() && EProcResult.PARTIAL != respPacket.getResult() ? "" : " [" + Integer.toString(respPacket.getLength()) + "]" + Utils.Bytes2Hex(respPacket.getData())));
                    respPacket.setSeqNum(response.getAddress().toString().replaceAll("/", ""));
                    packetsList.getPackets().add(respPacket);
                    // A new array for each datagram keeps the next receive from writing into the
                    // array handed to the stored packet.
                    buffer = new byte[expectedSize];
                } catch (SocketTimeoutException ex) {
                } catch (Exception ex) {
                    // Other errors are logged, and the loop goes on until disabled.
                    rootInst.log(ELogType.ERR, ex);
                }
            }
            // The receiver closes its socket when it stops only if the interface no longer uses it
            // (disconnected or connected anew), so later calls keep the interface's socket.
            if (socket != UDP_IP.this.socket)
                try {
                    socket.close();
                } catch (Exception ex) {
                }
        }

        private PacketList getPacketsList() {
            return packetsList;
        }

        private void disable() {
            enabled = false;
        }
    }

    public UDP_IP(c5277Instance _rootInst) throws Exception {
        super(EInterfaceType.UDP_IP, null, TIMEOUT);
        rootInst = _rootInst;
    }

    @Override
    public EProcResult init(HashMap<Integer, String> _params) {
        params = _params;
        return EProcResult.OK;
    }

    @Override
    public synchronized EProcResult connect(HashMap<Integer, String> _params) {
        try {
            // params is still null if init got none; parameters passed here are merged over those
            // from init and from earlier connects.
            if (null == params)
                params = new HashMap<Integer, String>();
            if (null != _params)
                params.putAll(_params);

            String port_str;

            addr = params.get(EParamType.IP_ADDR.getId());
            port_str = params.get(EParamType.NET_PORT.getId());
            try {
                // A missing BROADCAST parameter throws on equals and keeps the previous flag; any
                // value other than 1 turns broadcast off.
                broadcast = params.get(EParamType.BROADCAST.getId()).equals("1");
            } catch (Exception ex) {
            }
            try {
                timeout = Integer.parseInt(params.get(EParamType.TIMEOUT.getId()));
            } catch (Exception ex) {
            }
            // Without a port the previous value is kept, which is 0 on the first connect.
            if (null != port_str && !port_str.isEmpty()) {
                port = Integer.parseInt(port_str);
            }
            // Reconnecting closes the old socket before opening a new one on an ephemeral local
            // port.
            if (null != socket)
                socket.close();
            socket = new DatagramSocket();
            socket.setBroadcast(broadcast);
            connected.set(true);
        } catch (Exception ex) {
            rootInst.log(ELogType.ERR, ex);
            return EProcResult.FAULT;
        }
        return EProcResult.OK;
    }

    /**
     * Sets socket to null, so communicate returns BAD_CONNECTION until connect runs again.
     */
    @Override
    public EProcResult disconnect() {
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
        try {
            // The per-call timeout applies to every receive, including those in the broadcast
            // receiver that shares this socket. With no socket, this line throws and the call
            // returns BAD_CONNECTION.
            socket.setSoTimeout((int) _timeout);
            if (null != _reqvPacket && 0 != _reqvPacket.getData().length) {
                if (!_silent || ELogLevel.PANIC.getId() <= rootInst.getLog().getLevel().getId())
                    rootInst.log(ELogType.INF, toString() + " SEND", "[" + Integer.toString(_reqvPacket.getLength()) + "]" + Utils.Bytes2Hex(_reqvPacket.getData()));
                byte[] buffer = _reqvPacket.getData();
                DatagramPacket request;
                long timestamp;
                long delta;
                // timestamp marks the start, so the time spent starting the receiver and sending
                // is taken off the wait below.
                if (broadcast) {
                    timestamp = System.currentTimeMillis();

                    // The receiver starts before any sends, so replies that arrive while later
                    // broadcasts are still going out are caught.
                    if (0 != _expectedSize) {
                        bReceiver = new BroadcastReceiver(socket, _expectedSize, _silent);
                        bReceiver.start();
                    }

                    // A send failure on one interface is logged, and the other broadcast addresses
                    // are still tried.
                    for (InetAddress broadcastAddr : getBroadcastAddrs()) {
                        try {
                            request = new DatagramPacket(buffer, buffer.length, broadcastAddr, port);
                            socket.send(request);
                        } catch (Exception ex) {
                            rootInst.log(ELogType.ERR, ex);
                        }
                    }

                    if (0 != _expectedSize) {
                        // wait for the rest of the timeout to collect the responses
                        delta = System.currentTimeMillis() - timestamp;
                        if (0 < _timeout - delta) {
                            // The remaining time is rounded down to 10 ms and padded by 10: with a
                            // 1000 ms timeout and 37 ms already spent, the wait is (963/10)*10+10
                            // = 970 ms.
                            Thread.sleep(((_timeout - delta) / 10) * 10 + 10);
                        }
                        // Disabling only stops the loop once the current receive returns, so the
                        // thread is waited for, up to one timeout, before its list is returned.
                        bReceiver.disable();
                        bReceiver.join();
                        return bReceiver.getPacketsList();
                    }
                    // A broadcast that expects no reply returns OK straight after sending.
                    return new Packet(EProcResult.OK);
                } else {
                    // The unicast target is resolved from addr on every call.
                    request = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(addr), port);
                    socket.send(request);
                }
            }
            // Broadcast calls reach this point only with an empty request; they send nothing and
            // return OK, because a non-empty broadcast has already returned above.
            if (!broadcast)
                if (0 != _expectedSize) {
                    byte[] buffer = new byte[_expectedSize];
                    DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                    // Only one datagram is read. A longer one is cut to the expected size and
                    // still counts as OK, because its length then equals the buffer length.
                    socket.receive(response);
                    int size = response.getLength();

                    Packet respPacket = new Packet(_expectedSize == size ? EProcResult.OK : EProcResult.PARTIAL, buffer, size);
                    if (!_silent || ELogLevel.PANIC.getId() <= rootInst.getLog().getLevel().getId())
                        rootInst.log(ELogType.INF, toString() + " RECV", respPacket.getResult() + (EProcResult.OK != respPacket.getResult() && EProcResult.PARTIAL != respPacket.getResult() ? "" : " [" + Integer.toString(respPacket.getLength()) + "]" + Utils.Bytes2Hex(respPacket.getData())));

                    return respPacket;
                } else
                    return new Packet(EProcResult.OK);
            else
                return new Packet(EProcResult.OK);
        } catch (SocketTimeoutException ex) {
            // A receive timeout is reported as BAD_CONNECTION without logging; in broadcast mode
            // the receiver absorbs timeouts instead.
            return new Packet(EProcResult.BAD_CONNECTION);
        } catch (Exception ex) {
            rootInst.log(ex);
            return new Packet(EProcResult.BAD_CONNECTION);
        }
    }

    /**
     * Collects the broadcast address of each address on every up, non-loopback interface. IPv6
     * addresses have none and are skipped, so the list can be empty, and then a broadcast sends
     * nothing.
     */
    LinkedList<InetAddress> getBroadcastAddrs() throws SocketException {
        LinkedList<InetAddress> result = new LinkedList<InetAddress>();

        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        while (ifaces.hasMoreElements()) {
            NetworkInterface iface = ifaces.nextElement();
            if (!iface.isLoopback() && iface.isUp())
                for (InterfaceAddress ifaceAddr : iface.getInterfaceAddresses())
                    if (null != ifaceAddr.getBroadcast())
                        result.add(ifaceAddr.getBroadcast());
        }
        return result;
    }

    @Override
    public UDP_IP createInstance() throws Exception {
        // The new instance gets the same parameters but no socket, so it must be connected before
        // communicate can succeed.
        UDP_IP result = new UDP_IP(rootInst);
        result.init(params);
        return result;
    }

    @Override
    public String toString() {
        return super.toString() + ":" + addr + ":" + Integer.toString(port);
    }
}

/*
 * Drives a serial port through jSerialComm for request/response exchange. init must run first: it
 * reads the port name, baud rate, stop bits, data bits and timeout from the parameters and creates
 * the port object. connect merges in further parameters and reopens the port only when its
 * settings differ. communicate writes a request and collects the reply. The fields hold the
 * current settings shared by these steps, and parity stays 0.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.HashMap;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.ELogLevel;

public class Serial extends RealInterface {
	/**
	 * Read timeout in ms for each blocking port read; also passed to the base class as the default
	 * timeout.
	 */
	protected final static int TIMEOUT = 5;

	protected c5277Instance rootInst;

	protected SerialPort serialPort = null;
	protected String portName;
	protected int baudrate = 9600;
	protected int databitsNum = 8;
	protected int stopbitsNum = 1;
	protected int parity = 0; // no parity

	public Serial(EInterfaceType _type, c5277Instance _rootInst) throws Exception {
		super(_type, null, TIMEOUT);

		rootInst = _rootInst;
	}
	
	@Override
	public EProcResult init(HashMap<Integer, String> _params) {
		try {
			// A missing name keeps any name set earlier through setPortName; with no name at all,
			// init fails.
			String tmp = _params.get(EParamType.SERIAL_PORT_NAME.getId());
			if (null != tmp)
				portName = tmp;
		} catch(Exception ex) {
			rootInst.log(ELogType.ERR, ex);
		}
		if (null == portName)
			return EProcResult.FAULT;

		try {
			// Each numeric setting keeps its current value when the parameter is missing or not a
			// number.
			baudrate = Integer.parseInt(_params.get(EParamType.SERIAL_BAUDRATE.getId()));
		} catch (Exception ex) {}
		
		try {
			stopbitsNum = Integer.parseInt(_params.get(EParamType.SERIAL_STOPBIT_QNT.getId()));
		} catch (Exception ex) {}

		try {
			databitsNum = Integer.parseInt(_params.get(EParamType.SERIAL_DATABIT_QNT.getId()));
		} catch (Exception ex) {}

		try {
			timeout = Integer.parseInt(_params.get(EParamType.TIMEOUT.getId()));
		} catch (Exception ex) {}
		
		try {
			rootInst.log(ELogType.INF, toString(), " init");
			// Only creates the port object; the port is opened in connect.
			serialPort = SerialPort.getCommPort(portName);
		} catch (Exception ex) {
			rootInst.log(ELogType.ERR, ex);
			return EProcResult.FAULT;
		}
		// params is stored only on success, and connect reads its settings from these parameters.
		params = _params;
		return EProcResult.OK;
	}

	@Override
	public EProcResult connect(HashMap<Integer, String> _params) {
		EProcResult result = EProcResult.FAULT; 
		if(null != _params)
			params.putAll(_params);
		
		try {
			portName = params.get(EParamType.SERIAL_PORT_NAME.getId());
		} catch(Exception ex) {}

		try {
			baudrate = Integer.parseInt(params.get(EParamType.SERIAL_BAUDRATE.getId()));
		} catch (Exception ex) {}
		
		try {
			stopbitsNum = Integer.parseInt(params.get(EParamType.SERIAL_STOPBIT_QNT.getId()));
		} catch (Exception ex) {}

		try {
			databitsNum = Integer.parseInt(params.get(EParamType.SERIAL_DATABIT_QNT.getId()));
		} catch (Exception ex) {}

		try {
			timeout = Integer.parseInt(params.get(EParamType.TIMEOUT.getId()));
		} catch (Exception ex) {}
		
		try {
			// An open port whose settings already match is left alone and SENSELESS is returned,
			// so repeated connects do not reset the line.
			if(serialPort.isOpen() &&
					(baudrate == serialPort.getBaudRate()) &&
					(databitsNum == serialPort.getNumDataBits()) &&
					(stopbitsNum == serialPort.getNumStopBits()) &&
					(parity == serialPort.getParity())) {
				result = EProcResult.SENSELESS; 
			} else {
				// Otherwise the port is closed first so the new settings take effect when it
				// reopens.
				disconnect();
				serialPort.setBaudRate(baudrate);
				serialPort.setNumDataBits(databitsNum);
				serialPort.setNumStopBits(stopbitsNum);
				serialPort.setParity(parity);
				// Each read blocks for up to TIMEOUT ms; the overall wait is bounded by the loop
				// in communicate.
				serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, TIMEOUT, TIMEOUT);
				rootInst.log(ELogType.INF, toString(), "CONNECT " + portName + ", timeouts: " + Integer.toString(TIMEOUT) + ", " + Long.toString(timeout));
				// If opening fails, the port is closed again and the result stays FAULT.
				if(serialPort.openPort(10)) {
					connected.set(true);
					result = EProcResult.OK;
				} else {
					rootInst.log(ELogType.ERR, toString(), "can't open port:" + portName);
					disconnect();
				}
			}
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
			rootInst.log(ELogType.ERR, ex);
			disconnect();
		}

		return result;
	}

	@Override
	public EProcResult disconnect() {
		EProcResult result = EProcResult.OK;
		try {
			if((null != serialPort) && serialPort.isOpen()) {
				rootInst.log(ELogType.INF, toString(), "DISCONNECT " + portName);

				long disconnect_time = System.currentTimeMillis();
				serialPort.closePort();
				long disconnect_delta = System.currentTimeMillis() - disconnect_time;
				// A close that takes over 100 ms is logged as a warning.
				if(100l < disconnect_delta)
					rootInst.log(ELogType.WRN, toString(), "long disconnect:" + Long.toString(disconnect_delta));
			}
		} catch(Exception ex) {
			result = EProcResult.FAULT;
		}

		// The flag is cleared even if closing failed.
		connected.set(false);
		
		return result;
	}

	@Override
	public synchronized Packet communicate(Packet _reqBp, int _expectedSize, long _timeout, boolean _silent) {
		Packet respPacket = new Packet(EProcResult.INVALID_DATA);

		// Without an open port nothing is sent, and BAD_CONNECTION is returned.
		if((null == serialPort) || !serialPort.isOpen())
			return new Packet(EProcResult.BAD_CONNECTION);

		try {
			if(null != _reqBp) {
				if(!_silent || (ELogLevel.PANIC.getId() <= rootInst.getLog().getLevel().getId()))
					rootInst.log(ELogType.INF, toString() + " SEND", _reqBp);
				if (null != dh)
					dh.beforeSend();
				// Bytes left over from earlier traffic are drained and logged so they are not
				// taken as part of this reply.
				int available = serialPort.getInputStream().available();
				if (0 < available) {
					byte[] tmp = new byte[available];
					serialPort.getInputStream().read(tmp);
					rootInst.log(ELogType.ERR, toString(), "!skipped [" + Integer.toString(available) + "b] 0x" + Utils.printHexBinary(tmp));
				}
				// A negative write count becomes BAD_CONNECTION, which ends the exchange at the
				// next check.
				respPacket.setResult(0 > serialPort.writeBytes(_reqBp.getData(), _reqBp.getLength()) ? EProcResult.BAD_CONNECTION : EProcResult.OK);
				if (null != dh)
					dh.afterSend();
			}
			if((null != _reqBp) && (EProcResult.OK != respPacket.getResult()))
				return respPacket;
	
			// Zero expected bytes means write-only, so the write result is returned without
			// reading.
			if (0 == _expectedSize)
				return respPacket;
	
			byte[] buffer = new byte[_expectedSize];
			int lenght;
			int offset = 0;
			long recv_timestamp = System.currentTimeMillis();
			while ((offset < _expectedSize) && (_timeout > (System.currentTimeMillis() - recv_timestamp))) {
				// -1 marks a failed read. Before any byte has arrived the loop simply retries;
				// after some bytes, a failure ends it. For example, with 6 expected, reads of 2
				// and then 4 give OK, while 2 followed by an error give PARTIAL with 2 bytes.
				lenght = -1;
				try {
					lenght = serialPort.getInputStream().read(buffer, offset, _expectedSize - offset);
				} catch (IOException IOEx) {}
				if(0 <= lenght)
					offset += lenght;
				else if(0 != offset)
					break;
			}
	
			// No bytes within _timeout gives TIMEOUT; the stored timestamp is the moment reading
			// started.
			if (0 == offset)
				respPacket = new Packet(EProcResult.TIMEOUT);
			else {
				respPacket = new Packet((_expectedSize == offset ? EProcResult.OK : EProcResult.PARTIAL), buffer, offset);
				respPacket.setTimestamp(recv_timestamp);
			}

			// TIMEOUT results are logged only for waits over 5000 ms (1000 × TIMEOUT), so short
			// polls stay quiet.
			if((!_silent || (ELogLevel.PANIC.getId() <= rootInst.getLog().getLevel().getId())) &&
				((EProcResult.TIMEOUT != respPacket.getResult()) || (_timeout > 1000 * TIMEOUT)))
				rootInst.log(ELogType.INF, toString() + " RECV", respPacket);
		} catch (Exception ex) {
			respPacket.setResult(EProcResult.FAULT);
			if (!_silent)
				rootInst.log(ELogType.ERR, ex);
		}
		
		return respPacket;
	}
	
	public void setPortName(String _portName) {
		portName = _portName;
	}
	
	public String getPortName() {
		return portName;
	}
	
	@Override
	public String toString() {
		// With the defaults and port name ttyS0 this gives the base name, then ":ttyS0 9600.8N1";
		// the N is fixed text.
		return super.toString() + ":" + portName + " " + Integer.toString(baudrate) + "." + Integer.toString(databitsNum) + "N" + Integer.toString(stopbitsNum);
	}

}

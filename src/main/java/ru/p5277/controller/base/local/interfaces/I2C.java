/*
 * Talks to one device on a numbered I2C bus through Pi4J. connect reads the device address from
 * the BUS_ADDR parameter, opens the bus and selects the device. communicate then writes the
 * request bytes and reads until the expected count arrives or the timeout passes. disconnect
 * closes the bus. The optional direction handler is called around each non-empty write.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;

import com.pi4j.io.i2c.I2CBus;
import com.pi4j.io.i2c.I2CDevice;
import com.pi4j.io.i2c.I2CFactory;

import java.util.HashMap;

import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.ELogLevel;

public class I2C extends RealInterface {

	/**
	 * Default timeout in milliseconds, passed to the base class.
	 */
	private static final long TIMEOUT = 30l;
	
	private c5277Instance rootInst;
	private int busNum;
	/**
	 * Null until connect parses an address; once set, toString shows it in hex.
	 */
	private Integer busAddr = null;
	private I2CBus bus;
	private I2CDevice device;

	public I2C(c5277Instance _rootInst, int _busNum) {
		super(EInterfaceType.I2C, null, TIMEOUT);
		
		rootInst = _rootInst;
		busNum = _busNum;
	}
	
	@Override
	public EProcResult init(HashMap<Integer, String> _params) {
		params = _params;
		return EProcResult.OK;
	}

	@Override
	public EProcResult connect(HashMap<Integer, String> _params) {
		EProcResult result = EProcResult.FAULT; 
		if(null != _params)
			params.putAll(_params);
		
		try {
			// If parsing fails, the error is logged and the previous busAddr is kept.
			busAddr = Integer.parseInt(params.get(EParamType.BUS_ADDR.getId()));
		} catch(Exception ex) {
			rootInst.log(ELogType.ERR, ex);
		}
		rootInst.log(toString() + " connect");
		try {
			// A bus opened by an earlier connect is closed before it is replaced.
			if(null != bus)
				bus.close();
			bus = I2CFactory.getInstance(busNum);
			device = bus.getDevice(busAddr);
			
			connected.set(true);
			result = EProcResult.OK;
		} catch(Exception ex) {
			ex.printStackTrace();
			rootInst.log(ELogType.ERR, ex);
		}

		return result;
	}

	@Override
	public EProcResult disconnect() {
		EProcResult result = EProcResult.FAULT;

		rootInst.log(toString() + " disconnect");
		try {
			bus.close();
			result = EProcResult.OK;
		} catch(Exception ex) {
			ex.printStackTrace();
			rootInst.log(ELogType.ERR, ex);
		}

		// The connected flag is cleared even when closing fails.
		connected.set(false);
		
		return result;
	}

	@Override
	public synchronized Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silent) {
		Packet respPacket = new Packet(EProcResult.OK);
		int offset;
		int lenght;
		try {
			if((null != _reqvPacket) && (0 != _reqvPacket.getData().length)) {
				// Logging is skipped only when _silent is set and the log level id is below
				// PANIC's.
				if(!_silent || (ELogLevel.PANIC.getId() <= rootInst.getLog().getLevel().getId()))
					rootInst.log(ELogType.INF, toString() + " SEND", "[" + Integer.toString(_reqvPacket.getLength()) + "]" + Utils.Bytes2Hex(_reqvPacket.getData()));
				if (null != dh)
					dh.beforeSend();
				device.write(_reqvPacket.getData(), 0, _reqvPacket.getLength());
			}
			// afterSend fires only when beforeSend did, that is, only for a non-empty request.
			if ((null != dh) && (null != _reqvPacket) && (0 != _reqvPacket.getData().length))
				dh.afterSend();
			
			// Zero expected bytes means write-only, so the OK packet returns at once.
			if (0 == _expectedSize)
				return respPacket;

            byte[] buffer = new byte[_expectedSize];
			offset = 0;
			long send_timestamp = rootInst.getCurrentTime();
			// Reads accumulate until _expectedSize bytes arrive or _timeout ms pass; a negative
			// read ends the loop early. For 4 expected bytes, reads of 1 and then 3 give OK, while
			// a read of 1 followed by the timeout gives PARTIAL with 1 byte.
			while ((offset < _expectedSize) && (_timeout > (rootInst.getCurrentTime() - send_timestamp))) {
				lenght = device.read(buffer, offset, _expectedSize - offset);
				if(0 > lenght)
					break;
				offset += lenght;
			}

			// Receiving no bytes at all gives INVALID_DATA rather than a timeout result.
			if (0 == offset)
				respPacket = new Packet(EProcResult.INVALID_DATA);
			else
				respPacket = new Packet((_expectedSize == offset ? EProcResult.OK : EProcResult.PARTIAL), buffer, offset);

			if(!_silent || (ELogLevel.PANIC.getId() <= rootInst.getLog().getLevel().getId()))
				rootInst.log(ELogType.INF, toString() + " RECV",
						respPacket.getResult() +
						((EProcResult.OK == respPacket.getResult()) || (EProcResult.PARTIAL == respPacket.getResult()) ?
								(" [" + Integer.toString(respPacket.getLength()) + "]" +
										Utils.Bytes2Hex(respPacket.getData())) : ""));
		} catch (Exception ex) {
			// Any exception from the write or the reads turns the result into FAULT.
			respPacket.setResult(EProcResult.FAULT);
			if (!_silent)
				rootInst.log(ELogType.ERR, ex);
		}
		
		return respPacket;
	}
	
	@Override
	public String toString() {
		// Shows the bus number, then the device address in hex once it is known.
		return super.toString() + Integer.toString(busNum) + (null == busAddr ? "" : (":0x" + Utils.Byte2Hex(busAddr)));
	}

}

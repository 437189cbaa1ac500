/*
 * Carries a bridge link request or notification between a client session and a bridge service.
 * exec starts a separate thread that, when the item is an enabled Service whose instance is a
 * BridgeServiceInstance, builds a master id from the session id and local port. It then connects,
 * disconnects or forwards a data packet. Connect and disconnect queue a reply BridgeOrder with the
 * communicator that reports the link as activated or deactivated. getWObjs adds the port, and the
 * serial number and data when present, to the base serialization.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.BridgeServiceInstance;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.ProjectItem;
import ru.p5277.controller.base.local.Service;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class BridgeOrder extends Order
{
	private c5277Instance rootInst;
	private int localPort;
	/**
	 * sn and data stay null unless supplied, and getWObjs then leaves them out.
	 */
	private Long sn;
	private byte[] data;
	
	public BridgeOrder(c5277Instance _rootInst, long _sessionId, EControllerOrderType _type, wObject _wObj) throws Exception
	{
		super(_rootInst, Long.valueOf(_sessionId), _type, _wObj);
		rootInst = _rootInst;
		localPort = _wObj.get(wDict.PORT).getInteger();
		if(_wObj.contains(wDict.SN))
			sn = _wObj.get(wDict.SN).getLong();
		if(_wObj.contains(wDict.DATA))
			data = _wObj.get(wDict.DATA).getBytes();
	}
	
	/**
	 * Used for reply orders: there is no wire object, so sn and data stay null and getWObjs writes
	 * only the port.
	 */
	public BridgeOrder(c5277Instance _rootInst, long _sessionId, EControllerOrderType _type, ProjectItem _item, int _localPort) throws Exception
	{
		super(_rootInst, Long.valueOf(_sessionId), _type, null);
		rootInst = _rootInst;
		item = _item;
		localPort = _localPort;
	}
	
	public BridgeOrder(c5277Instance _rootInst, long _sessionId, EControllerOrderType _type, ProjectItem _item, int _localPort, Long _sn, byte[] _data) throws Exception
	{
		super(_rootInst, Long.valueOf(_sessionId), _type, null);
		rootInst = _rootInst;
		item = _item;
		localPort = _localPort;
		sn = _sn;
		data = _data;
	}

	@Override
	public void exec()
	{
		// exec returns at once while up, down or send run on their own thread; any exception
		// there, including a failed cast, is only logged as ERR.
		Thread thread = new Thread(new Runnable()
		{
		    @Override
			public void run()
		    {
		        try
		        {
					// A Device item is accepted but nothing is done for it.
					if(item instanceof Device)
					{
					}
					else if(item instanceof Service)
					{
						Service service = (Service)item;
						if(!service.isDisabled())
						{
							BridgeServiceInstance bsi = (BridgeServiceInstance)(service.getInstance());
							if(null != bsi)
							{
								// The id is the session id and local port in hex, comma separated;
								// session 255 with port 80 gives "ff,50".
								String masterId = Long.toHexString(clientSessionId.longValue())+","+Integer.toHexString(localPort);
								BridgeOrder respOrder = null;
								EProcResult upResult;
								switch(type)
								{
									case BRIDGE_CONNECT:
										upResult = bsi.up(masterId);
										// Any result other than OK from up is reported as a
										// deactivated link.
										if(EProcResult.OK == upResult)
										{
											respOrder = new BridgeOrder(rootInst, clientSessionId.longValue(), EControllerOrderType.BRIDGE_LINK_ACTIVATED, item, localPort);
										}
										else
										{
											respOrder = new BridgeOrder(rootInst, clientSessionId.longValue(), EControllerOrderType.BRIDGE_LINK_DEACTIVATED, item, localPort);
										}
										break;
									case BRIDGE_DISCONNECT:
										// The result of down is not checked; a disconnect is
										// always answered with a deactivated link.
										bsi.down(masterId);
										respOrder = new BridgeOrder(rootInst, clientSessionId.longValue(), EControllerOrderType.BRIDGE_LINK_DEACTIVATED, item, localPort);
										break;
									case BRIDGE_DATAPACKET:
										// A data packet gets no reply order, and data is null here
										// if the wire object had no DATA entry.
										bsi.send(masterId, data);
										break;
									default:
										break;
								}
								// respOrder stays null for data packets and for any other order
								// type, so nothing is queued.
								if(null != respOrder)
								{
									rootInst.getCommunicator().addOrder(respOrder);
								}
							}
						}
					}
		        }
		        catch(Exception ex)
		        {
		        	rootInst.log(ELogType.ERR, ex);
		        }
		    }
		});
		thread.start();
	}

	@Override
	public wObject getWObjs() throws Exception
	{
		wObject jresult = super.getWObjs();

		jresult.add(new wNumber(wDict.PORT, Integer.valueOf(localPort)));
		if(null != sn)
			jresult.add(new wNumber(wDict.SN, sn));
		if(null != data)
			jresult.add(new wBytes(wDict.DATA, data));
		return jresult;
	}
}

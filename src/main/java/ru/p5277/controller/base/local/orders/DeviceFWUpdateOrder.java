/*
 * Runs a firmware update on a device. exec queues the order on the device and starts a Downloader
 * for the given download id and length. When the image arrives, done passes it with the expected
 * CRC to the device's fwUpdate, while timeout and cancellation end the order as TIMEOUT or
 * REJECTED. After each progress or result change the order is queued on the device again so the
 * new state can be reported.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.Instance;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.network.download.DownloadHandler;
import ru.p5277.controller.base.network.download.Downloader;
import ru.pp.w5277c.wprot.wObject;

public class DeviceFWUpdateOrder extends EPROrder
{
	private long downloadUId;
	private int downloadLength;
	private byte[] firmwareCRC;
	
	private final DownloadHandler downloadHandler = new DownloadHandler()
	{
		@Override
		public void done(byte[] _data)
		{
			try
			{
				// The value returned by fwUpdate becomes the result, and the progress handler may
				// later overwrite it with the final result.
				DeviceFWUpdateOrder.this.setEpr(((Device)item).fwUpdate(_data, firmwareCRC, new Instance.ProgressHandler()
				{
					public void update(EProcResult epr, int percents)
					{
						//Report on a result or on every 5 percent step
						if(null != epr || null == this.percents || percents - this.percents.intValue() >= 5)
						{
							this.percents = Integer.valueOf(percents);
							DeviceFWUpdateOrder.this.setProgress(Byte.valueOf((byte)percents));
							if(null != epr)
								DeviceFWUpdateOrder.this.setEpr(epr);
							((Device)item).addOrder(DeviceFWUpdateOrder.this);
						}
					}
					// The last reported percentage, null until the first report.
					private Integer percents = null;
				}));
				((Device)item).addOrder(DeviceFWUpdateOrder.this);
			}
			catch(Exception ex)
			{
				// Any exception here, including a failed cast when the item is not a Device, ends
				// the order as FAULT.
				rootInst.log(ex);
				DeviceFWUpdateOrder.this.setEpr(EProcResult.FAULT);
				((Device)item).addOrder(DeviceFWUpdateOrder.this);
			}
		}

		@Override
		public void timeout()
		{
			setEpr(EProcResult.TIMEOUT);
			((Device)item).addOrder(DeviceFWUpdateOrder.this);
		}

		@Override
		public void cancelled()
		{
			setEpr(EProcResult.REJECTED);
			((Device)item).addOrder(DeviceFWUpdateOrder.this);
		}
	};
	
	public DeviceFWUpdateOrder(c5277Instance _rootInst, Long _clientSessionId, wObject _wOrder) throws Exception
	{
		super(_rootInst, _clientSessionId, EControllerOrderType.FW_UPDATE, _wOrder);
		downloadUId = _wOrder.get(wDict.ID).getLong();
		downloadLength = _wOrder.get(wDict.LENGTH).getInteger();
		firmwareCRC = _wOrder.get(wDict.CRC).getBytes();
	}
	
	/**
	 * No client session is attached and the device is looked up by id; the download id, length and
	 * CRC keep their defaults of 0, 0 and null.
	 */
	public DeviceFWUpdateOrder(c5277Instance _rootInst, long _deviceId)
	{
		super(_rootInst, null, EControllerOrderType.FW_UPDATE, null);
		item = _rootInst.getConfig().getProject().getDevices().get(_deviceId);
	}
	
	@Override
	public void exec()
	{
		if(null != item)
		{
			((Device)item).addOrder(this);
			new Downloader(rootInst, null, downloadUId, downloadLength, downloadHandler).start();
		}
		else
		{
			// No such device: the result goes straight to the communicator.
			setEpr(EProcResult.INVALID_DATA);
			// A missing item ends the order as INVALID_DATA without any download being started.
			rootInst.getCommunicator().addOrder(this);
		}
	}
}

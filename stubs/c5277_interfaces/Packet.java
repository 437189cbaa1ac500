// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;

import java.util.Arrays;

/**
 * Data exchanged with an interface or a library, with the result of the exchange. A null data means
 * no data (for a bridge service: the link is closed).
 */
public class Packet
{
	private EProcResult result;
	private byte[] data = null;
	private long timestamp = 0;
	private Object seqNum = null;

	public Packet()
	{
		this(EProcResult.OK);
	}

	public Packet(EProcResult _result)
	{
		result = _result;
	}

	/**
	 * Copies the first _len bytes of _buf; a negative _len (end of stream) gives empty data.
	 */
	public Packet(EProcResult _result, byte[] _buf, int _len)
	{
		result = _result;
		set(_buf, _len);
	}

	public Packet(byte[] _data)
	{
		this(EProcResult.OK);
		data = _data;
	}

	public void set(byte[] _data, int _len)
	{
		data = Arrays.copyOf(_data, Math.max(0, Math.min(_len, _data.length)));
	}

	public byte[] getData()
	{
		return data;
	}

	public int getLength()
	{
		return null == data ? 0 : data.length;
	}

	public EProcResult getResult()
	{
		return result;
	}

	public void setResult(EProcResult _result)
	{
		result = _result;
	}

	/**
	 * Epoch ms of reception; 0 means unknown.
	 */
	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long _timestamp)
	{
		timestamp = _timestamp;
	}

	/**
	 * Sequence number or origin of the packet (a sender address, a service UUID, a bridge id).
	 */
	public Object getSeqNum()
	{
		return seqNum;
	}

	public void setSeqNum(Object _seqNum)
	{
		seqNum = _seqNum;
	}

	@Override
	public String toString()
	{
		return result + (null == data ? "" : " [" + data.length + "]" + Utils.printHexBinary(data));
	}
}

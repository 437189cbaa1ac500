// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import ru.pp.w5277c.wprot.interfaces.ICode;
import ru.pp.w5277c.wprot.links.WLink;

/**
 * One message: a type byte (0 for a response, anything else for a request), the sequence number,
 * a 16-bit code and the body tree.
 */
public class wPacket
{
	private int     type;
	private long    sn;
	private int     code;
	private wObject body;
	private long    parseTime;

	/**
	 * A request; a null body becomes an empty one.
	 */
	public wPacket(int _type, long _sn, ICode _code, wObject _body)
	{
		type = _type;
		sn   = _sn;
		code = _code.getId();
		body = null == _body ? new wObject() : _body;
	}

	/**
	 * A response with an empty body to fill; the caller sets its SN.
	 */
	public wPacket(ICode _code)
	{
		this(0, 0, _code, null);
	}

	/**
	 * Reads one packet; the parse time runs from its first byte.
	 */
	public wPacket(WLink _link) throws IOException
	{
		DataInputStream in = _link.getInput();
		type = in.readUnsignedByte();
		long start = System.nanoTime();
		sn   = in.readLong();
		code = in.readUnsignedShort();
		body = wObject.read(in);
		parseTime = (System.nanoTime() - start) / 1000000;
	}

	public void write(WLink _link) throws IOException
	{
		DataOutputStream out = _link.getOutput();
		out.writeByte(type);
		out.writeLong(sn);
		out.writeShort(code);
		body.writeTo(out);
		out.flush();
	}

	public int getCode()
	{
		return code;
	}

	public wObject getBody()
	{
		return body;
	}

	public long getSN()
	{
		return sn;
	}

	public void setSN(long _sn)
	{
		sn = _sn;
	}

	public long getParseTime()
	{
		return parseTime;
	}

	public boolean isRequest()
	{
		return 0 != type;
	}

	public String toString(ICode _codes)
	{
		return toString(_codes, null);
	}

	/**
	 * Direction, code name, SN and the body as JSON with key names from _keys (ids when null).
	 */
	public String toString(ICode _codes, ICode _keys)
	{
		return (isRequest() ? "REQ " : "RESP ") + wObject.nameOf(_codes, code) + " sn:" + sn + " " + body.toJSON(_keys);
	}
}

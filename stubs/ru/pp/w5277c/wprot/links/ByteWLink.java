// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot.links;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import ru.pp.w5277c.wprot.LogHandler;

/**
 * A link over one byte array (a whole datagram); with null data it is an output buffer.
 */
public class ByteWLink extends WLink
{
	private ByteArrayOutputStream buffer;

	public ByteWLink(byte[] _data, LogHandler _log)
	{
		log = _log;
		if(null != _data)
		{
			in = new ByteArrayInputStream(_data);
		}
		else
		{
			buffer = new ByteArrayOutputStream();
			out = buffer;
		}
	}

	/**
	 * The bytes written so far; null for an input link.
	 */
	public byte[] getBytes()
	{
		return null == buffer ? null : buffer.toByteArray();
	}
}

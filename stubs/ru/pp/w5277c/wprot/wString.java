// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ru.pp.w5277c.wprot.interfaces.ICode;

/**
 * A nullable string, UTF-8 on the wire.
 */
public class wString extends wObject
{
	public wString(ICode _key, String _value)
	{
		super(_key);
		value = _value;
	}

	@Override
	int type()
	{
		return 3;
	}

	@Override
	void writeContent(DataOutputStream _out) throws IOException
	{
		writeBlock(_out, null == value ? null : ((String)value).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	void readContent(DataInputStream _in) throws IOException
	{
		byte[] data = readBlock(_in);
		value = null == data ? null : new String(data, StandardCharsets.UTF_8);
	}

	@Override
	void appendJSON(StringBuilder _sb, ICode _dict)
	{
		if(null == value) _sb.append("null");
		else quote(_sb, (String)value);
	}
}

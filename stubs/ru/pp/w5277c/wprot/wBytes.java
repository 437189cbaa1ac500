// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import ru.pp.w5277c.wprot.interfaces.ICode;

/**
 * A nullable byte array; JSON output prints it as a hex string.
 */
public class wBytes extends wObject
{
	public wBytes(ICode _key, byte[] _value)
	{
		super(_key);
		value = _value;
	}

	@Override
	int type()
	{
		return 4;
	}

	@Override
	void writeContent(DataOutputStream _out) throws IOException
	{
		writeBlock(_out, (byte[])value);
	}

	@Override
	void readContent(DataInputStream _in) throws IOException
	{
		value = readBlock(_in);
	}

	@Override
	void appendJSON(StringBuilder _sb, ICode _dict)
	{
		if(null == value)
		{
			_sb.append("null");
			return;
		}
		_sb.append('"');
		for(byte b : (byte[])value) _sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		_sb.append('"');
	}
}

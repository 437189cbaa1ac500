// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import ru.pp.w5277c.wprot.interfaces.ICode;

/**
 * A nullable number or boolean. Its kind (byte, int, long, double, boolean) goes on the wire, the
 * getters convert between widths.
 */
public class wNumber extends wObject
{
	public wNumber(ICode _key, Number _value)
	{
		super(_key);
		if(_value instanceof Short) value = _value.intValue();
		else if(_value instanceof Float) value = _value.doubleValue();
		else if(null == _value || _value instanceof Byte || _value instanceof Integer || _value instanceof Long || _value instanceof Double) value = _value;
		else value = _value.longValue();
	}

	public wNumber(ICode _key, Boolean _value)
	{
		super(_key);
		value = _value;
	}

	public wNumber(Number _value)
	{
		this(null, _value);
	}

	@Override
	int type()
	{
		return 2;
	}

	@Override
	void writeContent(DataOutputStream _out) throws IOException
	{
		if(value instanceof Byte) { _out.writeByte(1); _out.writeByte((Byte)value); }
		else if(value instanceof Integer) { _out.writeByte(2); _out.writeInt((Integer)value); }
		else if(value instanceof Long) { _out.writeByte(3); _out.writeLong((Long)value); }
		else if(value instanceof Double) { _out.writeByte(4); _out.writeDouble((Double)value); }
		else if(value instanceof Boolean) { _out.writeByte(5); _out.writeBoolean((Boolean)value); }
		else _out.writeByte(0);
	}

	@Override
	void readContent(DataInputStream _in) throws IOException
	{
		int kind = _in.readUnsignedByte();
		switch(kind)
		{
			case 0: value = null; break;
			case 1: value = _in.readByte(); break;
			case 2: value = _in.readInt(); break;
			case 3: value = _in.readLong(); break;
			case 4: value = _in.readDouble(); break;
			case 5: value = _in.readBoolean(); break;
			default: throw new IOException("unknown number kind " + kind);
		}
	}

	@Override
	void appendJSON(StringBuilder _sb, ICode _dict)
	{
		_sb.append(value);
	}
}

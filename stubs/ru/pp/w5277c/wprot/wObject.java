// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.pp.w5277c.wprot.interfaces.ICode;
import ru.pp.w5277c.wprot.links.WLink;

/**
 * A node of the typed tree: a compound object (children kept in insertion order, duplicate keys
 * allowed) and the base of wArray, wNumber, wString and wBytes. On the wire a node is a type byte,
 * its key id (-1 for none) and its content.
 */
public class wObject
{
	static final int NO_KEY = -1;

	protected int                 id;
	protected Object              value;
	protected final List<wObject> items = new ArrayList<>();

	public wObject()
	{
		this(null);
	}

	public wObject(ICode _key)
	{
		setId(_key);
	}

	/**
	 * Reads one node with its children from the link, rebuilding the real subclasses.
	 */
	public static wObject parse(WLink _link) throws IOException
	{
		return read(_link.getInput());
	}

	static wObject read(DataInputStream _in) throws IOException
	{
		int type = _in.readUnsignedByte();
		wObject result;
		switch(type)
		{
			case 0: result = new wObject(); break;
			case 1: result = new wArray(null); break;
			case 2: result = new wNumber(null, (Number)null); break;
			case 3: result = new wString(null, null); break;
			case 4: result = new wBytes(null, null); break;
			default: throw new IOException("unknown node type " + type);
		}
		result.id = _in.readInt();
		result.readContent(_in);
		return result;
	}

	public void write(WLink _link) throws IOException
	{
		DataOutputStream out = _link.getOutput();
		writeTo(out);
		out.flush();
	}

	void writeTo(DataOutputStream _out) throws IOException
	{
		_out.writeByte(type());
		_out.writeInt(id);
		writeContent(_out);
	}

	int type()
	{
		return 0;
	}

	void writeContent(DataOutputStream _out) throws IOException
	{
		_out.writeInt(items.size());
		for(wObject item : items) item.writeTo(_out);
	}

	void readContent(DataInputStream _in) throws IOException
	{
		int count = _in.readInt();
		for(int i = 0; i < count; i++) items.add(read(_in));
	}

	public void add(wObject _obj)
	{
		items.add(_obj);
	}

	/**
	 * Replaces the first child with the same key, or adds the child when there is none.
	 */
	public void put(wObject _obj)
	{
		for(int i = 0; i < items.size(); i++)
		{
			if(items.get(i).id == _obj.id)
			{
				items.set(i, _obj);
				return;
			}
		}
		items.add(_obj);
	}

	public boolean contains(ICode _key)
	{
		return null != get(_key);
	}

	/**
	 * The first child with this key, or null.
	 */
	public wObject get(ICode _key)
	{
		int key = keyOf(_key);
		for(wObject item : items)
		{
			if(item.id == key) return item;
		}
		return null;
	}

	public Long getLong()
	{
		if(value instanceof Boolean) return (Boolean)value ? 1L : 0L;
		return value instanceof Number ? ((Number)value).longValue() : null;
	}

	public Integer getInteger()
	{
		Long result = getLong();
		return null == result ? null : result.intValue();
	}

	public Boolean getBoolean()
	{
		if(value instanceof Number) return 0 != ((Number)value).longValue();
		return value instanceof Boolean ? (Boolean)value : null;
	}

	public String getString()
	{
		return null == value || value instanceof byte[] ? null : value.toString();
	}

	public byte[] getBytes()
	{
		return value instanceof byte[] ? (byte[])value : null;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * The children (fields of an object, elements of an array) in insertion order.
	 */
	public List<wObject> getItems()
	{
		return items;
	}

	public void setId(ICode _key)
	{
		id = keyOf(_key);
	}

	/**
	 * JSON text of the node; keys are printed as the names of the constants of _dict's enum.
	 */
	public String toJSON(ICode _dict)
	{
		StringBuilder sb = new StringBuilder();
		appendJSON(sb, _dict);
		return sb.toString();
	}

	void appendJSON(StringBuilder _sb, ICode _dict)
	{
		_sb.append('{');
		for(int i = 0; i < items.size(); i++)
		{
			if(0 != i) _sb.append(',');
			quote(_sb, nameOf(_dict, items.get(i).id));
			_sb.append(':');
			items.get(i).appendJSON(_sb, _dict);
		}
		_sb.append('}');
	}

	/**
	 * The name of the constant with this id in _dict's enum, else the id itself ("" for no key).
	 */
	static String nameOf(ICode _dict, int _id)
	{
		if(_dict instanceof Enum)
		{
			for(Object constant : ((Enum<?>)_dict).getDeclaringClass().getEnumConstants())
			{
				if(((ICode)constant).getId() == _id) return ((Enum<?>)constant).name();
			}
		}
		return NO_KEY == _id ? "" : Integer.toString(_id);
	}

	static void quote(StringBuilder _sb, String _text)
	{
		_sb.append('"');
		for(char c : _text.toCharArray())
		{
			if('"' == c || '\\' == c) _sb.append('\\').append(c);
			else if(c < 0x20) _sb.append(String.format("\\u%04x", (int)c));
			else _sb.append(c);
		}
		_sb.append('"');
	}

	/**
	 * A length-prefixed block; length -1 stands for null.
	 */
	static void writeBlock(DataOutputStream _out, byte[] _data) throws IOException
	{
		_out.writeInt(null == _data ? -1 : _data.length);
		if(null != _data) _out.write(_data);
	}

	static byte[] readBlock(DataInputStream _in) throws IOException
	{
		int length = _in.readInt();
		if(length < 0) return null;
		byte[] result = new byte[length];
		_in.readFully(result);
		return result;
	}

	private static int keyOf(ICode _key)
	{
		return null == _key ? NO_KEY : _key.getId();
	}
}

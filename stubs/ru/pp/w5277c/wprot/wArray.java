// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot;

import ru.pp.w5277c.wprot.interfaces.ICode;

/**
 * An ordered list of nodes (elements may carry keys, which JSON output leaves out).
 */
public class wArray extends wObject
{
	public wArray(ICode _key)
	{
		super(_key);
	}

	public boolean isEmpty()
	{
		return items.isEmpty();
	}

	@Override
	int type()
	{
		return 1;
	}

	@Override
	void appendJSON(StringBuilder _sb, ICode _dict)
	{
		_sb.append('[');
		for(int i = 0; i < items.size(); i++)
		{
			if(0 != i) _sb.append(',');
			items.get(i).appendJSON(_sb, _dict);
		}
		_sb.append(']');
	}
}

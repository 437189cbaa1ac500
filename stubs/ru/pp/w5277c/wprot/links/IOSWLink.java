// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot.links;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A link over a pair of streams; either may be null.
 */
public class IOSWLink extends WLink
{
	public IOSWLink(InputStream _in, OutputStream _out)
	{
		in  = _in;
		out = _out;
	}
}

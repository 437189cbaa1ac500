// Stand-in written for this project from its callers; it replaces the maker's wire-protocol library.
package ru.pp.w5277c.wprot.links;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pp.w5277c.wprot.LogHandler;

/**
 * A byte channel packets and trees are read from and written to; either side may be absent.
 */
public abstract class WLink
{
	protected InputStream      in;
	protected OutputStream     out;
	protected LogHandler       log;
	private DataInputStream    dataIn;
	private DataOutputStream   dataOut;

	public synchronized DataInputStream getInput() throws IOException
	{
		if(null == in) throw new IOException("link has no input");
		if(null == dataIn) dataIn = new DataInputStream(in);
		return dataIn;
	}

	public synchronized DataOutputStream getOutput() throws IOException
	{
		if(null == out) throw new IOException("link has no output");
		if(null == dataOut) dataOut = new DataOutputStream(out);
		return dataOut;
	}

	/**
	 * The link's log handler, may be null.
	 */
	public LogHandler getLog()
	{
		return log;
	}

	public void close() throws Exception
	{
		if(null != in) in.close();
		if(null != out) out.close();
	}
}

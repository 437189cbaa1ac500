// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.listeners.InterfaceReceiveHandler;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A link to devices (serial port, socket, bus ...): init, then connect, communicate, disconnect.
 */
public abstract class Interface
{
	private final EInterfaceType type;
	protected HashMap<Integer, String> params;
	protected final AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * Default exchange timeout, in ms.
	 */
	protected long timeout;
	/**
	 * Receives data arriving unasked, if the interface delivers any.
	 */
	protected InterfaceReceiveHandler handler = null;

	public Interface(EInterfaceType _type, HashMap<Integer, String> _params, long _timeout)
	{
		type = _type;
		params = _params;
		timeout = _timeout;
	}

	public abstract EProcResult init(HashMap<Integer, String> _params);
	public abstract EProcResult connect(HashMap<Integer, String> _params);
	public abstract EProcResult disconnect();
	public abstract Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silent);

	/**
	 * An interface to use on its own (e.g. per device); by default this one is shared.
	 */
	public Interface createInstance() throws Exception
	{
		return this;
	}

	public EInterfaceType getType()
	{
		return type;
	}

	/**
	 * Interface parameters by EParamType id (e.g. IP_ADDR, NET_PORT), or null before init.
	 */
	public HashMap<Integer, String> getParams()
	{
		return params;
	}
}

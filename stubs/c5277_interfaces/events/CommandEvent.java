// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.events;

import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;

/**
 * A command the device executed on its own (e.g. from its buttons or its schedule).
 */
public class CommandEvent extends Event
{
	private final ECommandType commandType;
	private final ECommandSource source;
	private final int channelNum;
	private final byte[] param;

	public CommandEvent(ECommandType _commandType, ECommandSource _source, int _channelNum, byte[] _param, long _timestamp, boolean _overflow)
	{
		super(_timestamp, _overflow, null);
		commandType = _commandType;
		source = _source;
		channelNum = _channelNum;
		param = _param;
	}

	public ECommandType getCommandType()
	{
		return commandType;
	}

	public ECommandSource getSource()
	{
		return source;
	}

	public int getChannelNum()
	{
		return channelNum;
	}

	public byte[] getParam()
	{
		return param;
	}
}

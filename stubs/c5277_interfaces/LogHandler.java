// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

/**
 * Log the controller hands to libraries and scripts.
 */
public interface LogHandler
{
	void log(ELogType _type, String _tag, Object _record);

	default void log(ELogType _type, Object _record)
	{
		log(_type, "", _record);
	}

	default void log(Object _record)
	{
		log(ELogType.INF, "", _record);
	}
}

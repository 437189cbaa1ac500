// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of configuration records.
 */
public enum EConfigurationRecordType
{
	DEFAULT(0);

	private static final Map<Integer, EConfigurationRecordType> ids = new HashMap<>();

	private final int id;

	static
	{
		for(EConfigurationRecordType item : values())
			ids.put(item.id, item);
	}

	EConfigurationRecordType(int _id)
	{
		id = _id;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Unknown ids map to DEFAULT.
	 */
	public static EConfigurationRecordType fromInt(int _id)
	{
		return ids.getOrDefault(_id, DEFAULT);
	}
}

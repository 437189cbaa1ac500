// Stand-in written for this project from its callers; it replaces the maker's plug-in configuration library.
package c5277_configuration;

import c5277_interfaces.enums.EConfigurationRecordType;

import java.util.Map;

/**
 * One configuration record of a device or service; subclasses fill the fields.
 */
public class ConfigurationRecord
{
	protected EConfigurationRecordType type = EConfigurationRecordType.DEFAULT;
	protected int id;
	protected String name;
	protected String value;
	protected String extdata;
	protected String regex;
	/**
	 * Allowed values by id, or null when the value is free.
	 */
	protected Map<Integer, String> list;
	protected boolean readOnly;
	protected boolean updated;
	protected EKeyword keyword;

	public EConfigurationRecordType getType()
	{
		return type;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String getExtdata()
	{
		return extdata;
	}

	public String getRegex()
	{
		return regex;
	}

	public Map<Integer, String> getList()
	{
		return list;
	}

	public boolean isReadonly()
	{
		return readOnly;
	}

	public boolean isUpdated()
	{
		return updated;
	}

	public EKeyword getKeyword()
	{
		return keyword;
	}
}

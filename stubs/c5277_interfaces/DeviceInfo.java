// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces;

/**
 * Information a library reports about its device or gateway; filled through the setters (what has
 * none stays null or false).
 */
public class DeviceInfo
{
	private String UId;
	private String busAddr;
	private String PCBVersion;
	private String fwVersion;
	private String bldrVersion;
	private String libVersion;
	private Long uptime;
	private boolean gateway;
	private boolean bldrMode;

	public String getUId()
	{
		return UId;
	}

	public void setUId(String _UId)
	{
		UId = _UId;
	}

	public String getBusAddr()
	{
		return busAddr;
	}

	public String getPCBVersion()
	{
		return PCBVersion;
	}

	public void setPCBVersion(String _PCBVersion)
	{
		PCBVersion = _PCBVersion;
	}

	public String getFwVersion()
	{
		return fwVersion;
	}

	public void setFwVersion(String _fwVersion)
	{
		fwVersion = _fwVersion;
	}

	/**
	 * Boot loader version.
	 */
	public String getBldrVersion()
	{
		return bldrVersion;
	}

	public String getLibVersion()
	{
		return libVersion;
	}

	public void setLibVersion(String _libVersion)
	{
		libVersion = _libVersion;
	}

	/**
	 * Uptime in seconds, or null when unknown.
	 */
	public Long getUptime()
	{
		return uptime;
	}

	public void setUptime(Long _uptime)
	{
		uptime = _uptime;
	}

	public boolean isGateway()
	{
		return gateway;
	}

	/**
	 * True while the device runs its boot loader.
	 */
	public boolean isBldrMode()
	{
		return bldrMode;
	}
}

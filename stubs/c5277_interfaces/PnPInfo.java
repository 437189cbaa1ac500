// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces;

import java.util.Map;

/**
 * A device or gateway found by a library (plug and play).
 */
public class PnPInfo
{
	private final String gatewayUId;
	private final String UId;
	private final boolean gateway;
	private final int vendorId;
	private final int typeId;
	private final Integer prefIfaceTypeId;
	private final String name;
	private final String PCBVersion;
	private final String fwVersion;
	private final Map<Integer, String> params;
	private final Map<Integer, String> ifaceParams;

	/**
	 * @param _gatewayUId UID of the gateway it was found on; null marks the info invalid
	 * @param _prefIfaceTypeId preferred interface, an EInterfaceType id, or null
	 * @param _params parameters by EParamType id, or null
	 * @param _ifaceParams interface parameters by EParamType id, or null
	 */
	public PnPInfo(String _gatewayUId, String _UId, boolean _gateway, int _vendorId, int _typeId, Integer _prefIfaceTypeId,
			String _name, String _PCBVersion, String _fwVersion, Map<Integer, String> _params, Map<Integer, String> _ifaceParams)
	{
		gatewayUId = _gatewayUId;
		UId = _UId;
		gateway = _gateway;
		vendorId = _vendorId;
		typeId = _typeId;
		prefIfaceTypeId = _prefIfaceTypeId;
		name = _name;
		PCBVersion = _PCBVersion;
		fwVersion = _fwVersion;
		params = _params;
		ifaceParams = _ifaceParams;
	}

	public String getGatewayUId()
	{
		return gatewayUId;
	}

	public String getUId()
	{
		return UId;
	}

	public boolean isGateway()
	{
		return gateway;
	}

	public int getVendorId()
	{
		return vendorId;
	}

	public int getTypeId()
	{
		return typeId;
	}

	public Integer getPrefIfaceTypeId()
	{
		return prefIfaceTypeId;
	}

	public String getName()
	{
		return name;
	}

	public String getPCBVersion()
	{
		return PCBVersion;
	}

	public String getFwVersion()
	{
		return fwVersion;
	}

	public Map<Integer, String> getParams()
	{
		return params;
	}

	public Map<Integer, String> getIfaceParams()
	{
		return ifaceParams;
	}
}

// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.instances;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

/**
 * Library of a device.
 */
public interface DeviceInstance extends Instance
{
	/**
	 * @param _parent the controller or the gateway the device hangs on
	 * @param _iface the interface to reach the device, may be null
	 * @param _params device parameters by (subtype << 24 | EParamType id)
	 */
	EProcResult init(Instance _parent, Interface _iface, HashMap<Integer, String> _params);

	EProcResult connect(HashMap<Integer, String> _params) throws Exception;

	EProcResult disconnect();

	void shutdown() throws Exception;

	EProcResult discovery(HashMap<Integer, ConfigurationRecord> _crs, boolean _UIdAddressing, ELang _lang);

	Interface getIface();
}

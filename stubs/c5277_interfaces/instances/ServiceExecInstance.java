// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.instances;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

/**
 * Service library that runs named actions.
 */
public interface ServiceExecInstance extends ServiceInstance
{
	/**
	 * IN_ORDER means the final result comes later through the progress handler.
	 */
	EProcResult exec(String _action, HashMap<Integer, ConfigurationRecord> _crs, Integer _sn, ELang _lang, Instance.ProgressHandler _ph);
}

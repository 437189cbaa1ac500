// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.instances;

import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

/**
 * Library of a service.
 */
public interface ServiceInstance extends Instance
{
	EProcResult init(HashMap<Integer, String> _params, ServiceHandler _handler);
}

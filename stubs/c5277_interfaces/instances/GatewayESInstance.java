// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.instances;

import c5277_interfaces.enums.EInterfaceType;

/**
 * Gateway library with extra scan support.
 */
public interface GatewayESInstance extends GatewayInstance
{
	boolean getExstrascanEnabled(EInterfaceType _type);
}

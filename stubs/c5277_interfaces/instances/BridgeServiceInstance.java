// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.instances;

import c5277_interfaces.enums.EProcResult;

/**
 * Service library bridging server sessions to a local link. A master id is "session,port" in hex;
 * data comes back through ServiceHandler.event with seqNum "session,port,sn" (null data: closed).
 */
public interface BridgeServiceInstance extends ServiceInstance
{
	EProcResult up(String _masterId) throws Exception;

	EProcResult down(String _masterId) throws Exception;

	EProcResult send(String _masterId, byte[] _data) throws Exception;
}

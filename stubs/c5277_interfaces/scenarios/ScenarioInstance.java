// Stand-in written for this project from its callers; it replaces the maker's plug-in interface library.
package c5277_interfaces.scenarios;

import c5277_interfaces.scenarios.info.messages.Message;

import java.util.LinkedList;
import java.util.Map;

/**
 * Base of a scenario script; a script class has a (LogHandler, long) constructor.
 */
public abstract class ScenarioInstance
{
	/**
	 * Runs the script on the measures by device id; messages to send are added to _messages.
	 * Returns true when the messages are to be sent.
	 */
	public abstract boolean exec(Map<Long, SCMeasures> _dms, LinkedList<Message> _messages) throws Exception;
}

/*
 * Runs a real controller against a CloudServer on a free port and checks the cloud link end to
 * end: registration and login, project download and save, informed commands and orders, session
 * loss, controller deletion and a refused login. Each test starts a fresh CloudServer serving
 * TestController.SAMPLE and a controller in its own temporary directory aimed at that server's
 * port. It then polls through await until the controller reaches the state under test and asserts
 * on it. Teardown shuts the controller down before stopping the server.
 */
package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import c5277_interfaces.enums.EProcResult;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.enums.EScenarioGroupState;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import standin.WJson;
import standin.cloud.CloudServer;

/**
 * The cloud jobs of a fresh controller (c5277Instance, site 0) against the cloud stand-in on a
 * free loopback port, serving the sample project and scenarios.
 */
@Timeout(60)
class CloudLinkTest
{
	@TempDir
	File dir;
	private CloudServer cloud;
	private c5277Instance inst;
	private Config config;

	@BeforeEach
	void start() throws Exception
	{
		// Port 0 lets the server choose its port; the controller is started only after the server
		// is running and is given cloud.getPort() as its server port.
		cloud = new CloudServer(0, TestController.SAMPLE);
		cloud.start();
		inst = TestController.start(dir, cloud.getPort(), null);
		config = inst.getConfig();
	}

	@AfterEach
	void stop()
	{
		inst.shutdown();
		cloud.stop();
	}

	private void await(BooleanSupplier _condition) throws Exception
	{
		TestController.await(inst, _condition);
	}

	/**
	 * Gives null until the communicator holds a session; the id is what CloudServer.getSerial maps
	 * back to the serial that logged in.
	 */
	private Long session()
	{
		Session session = inst.getCommunicator().getSession();
		return null == session ? null : session.getId();
	}

	@Test
	void registersThenLogsIn() throws Exception
	{
		await(() -> null != session());
		assertEquals(config.getSerial(), cloud.getSerial(session()));
	}

	@Test
	void downloadInstallsAndSavesProject() throws Exception
	{
		long timestamp = new File(TestController.SAMPLE, "project.json").lastModified();
		// Waits for three things together: a project installed, the project enabled, and the saved
		// copy in the temp directory carrying the sample file's timestamp, so the asserts see the
		// downloaded project and not a half-installed one.
		await(() -> null != config.getProject() && !config.getProject().isDisabled() && timestamp == TestController.savedProjectTimestamp(dir));
		assertEquals(timestamp, config.getProject().getTimestamp());
		assertEquals("Lamp", config.getProject().getDevice(1).getName());
	}

	@Test
	void informedCommandReachesDeviceQueue() throws Exception
	{
		await(() -> null != config.getProject());
		// One inform carrying command ID 7 for device 1 of the first location; the first reply
		// must be OK and the command must then be first in that device's queue.
		List<wPacket> replies = cloud.inform(WJson.parse(wDict.BODY, "{\"LOCATIONS\":[{\"DEVICES\":[{\"ID\":1,\"COMMANDS\":"
				+ "[{\"ID\":7,\"TYPE_ID\":1,\"DEVICE_ID\":1,\"NUM\":0,\"PARAM\":\"\",\"TIMESTAMP\":1}]}]}]}"));
		assertEquals(EProtocolCode.OK.getId(), replies.get(0).getCode());
		assertEquals(7L, config.getProject().getDevice(1).getCommandsContainer().getCommandsCopy().getFirst().getId());
	}

	@Test
	void localProjectReadIsAnsweredInEcho() throws Exception
	{
		List<wObject> orders = new CopyOnWriteArrayList<>();
		// Keeps only orders whose TYPE_ID is 14 from each echo body that has an ORDERS array; the
		// answer arrives asynchronously, so the test polls this list.
		cloud.onEcho(_body -> { if(_body.contains(wDict.ORDERS)) _body.get(wDict.ORDERS).getItems().stream().filter(_o -> 14 == _o.get(wDict.TYPE_ID).getInteger()).forEach(orders::add); });
		await(() -> null != config.getProject());
		// The order names the installed project's own timestamp, and the answer is checked for an
		// OK result and that same timestamp under PROJECT.
		cloud.inform(WJson.parse(wDict.BODY, "{\"ORDERS\":[{\"TYPE_ID\":14,\"SN\":9,\"TIMESTAMP\":" + config.getProject().getTimestamp() + "}]}"));
		await(() -> !orders.isEmpty());
		wObject order = orders.get(0);
		assertEquals(EProcResult.OK.getId(), order.get(wDict.RESULT_ID).getInteger());
		assertEquals(config.getProject().getTimestamp(), order.get(wDict.PROJECT).get(wDict.TIMESTAMP).getLong());
	}

	@Test
	void invalidSessionLeadsToNewLogin() throws Exception
	{
		await(() -> null != session());
		// Kept so the next wait can tell a new session from the old one after the server closes
		// every session.
		Long old = session();
		cloud.closeSessions();
		await(() -> null != session() && !old.equals(session()));
		assertEquals(config.getSerial(), cloud.getSerial(session()));
	}

	@Test
	void deletedControllerStopsItsScenarioGroups() throws Exception
	{
		// The isEmpty check matters because allMatch on an empty stream is true, so without it the
		// wait could pass before any group is loaded.
		await(() -> !config.getScenariosBlock().getScenarioGroups().isEmpty() && config.getScenariosBlock().getScenarioGroups().values().stream().allMatch(_g -> EScenarioGroupState.STARTED == _g.getState()));
		cloud.delete(config.getSerial());
		await(() -> config.getScenariosBlock().getScenarioGroups().values().stream().allMatch(_g -> EScenarioGroupState.STOPPED == _g.getState()));
	}

	@Test
	void refusedLoginSleepsWithoutOfflineTime() throws Exception
	{
		await(() -> null != session());
		// A key the cloud does not know (as a config restored from an older registration) is refused
		// at the next login.
		config.registrate(config.getSerial(), "old-key");
		// Closing the sessions forces a new login, which now uses the replaced key; the
		// communicator must reach SLEEP with an offline time under 60000 ms.
		cloud.closeSessions();
		await(() -> EState.SLEEP == inst.getCommunicator().getEState());
		assertTrue(inst.getCommunicator().getOfflineTime() < 60000);
	}
}

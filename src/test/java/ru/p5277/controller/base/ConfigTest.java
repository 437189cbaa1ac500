/*
 * Checks the controller Config: that serial, key, key hash, project and scenarios written by save
 * are read back by a second instance, that getLimit stays true until a licence is bound to the
 * running project's timestamp, and that Data.setInformed removes only what an earlier append put
 * into a body. Every instance comes from start, which records it so teardown can shut all of them
 * down in parallel. All instances of a test share the temporary directory, so a later instance
 * loads what an earlier one saved.
 */
package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import c5277_interfaces.enums.EProcResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.orders.EPROrder;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.scenarios.informs.InformMessage;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

/**
 * Config persistence and licence rules, and what Data marks as delivered. Instances start on the
 * cloud-only path (no LAN ports) with the server link on a free loopback port where nothing
 * listens.
 */
@Timeout(30)
class ConfigTest
{
	@TempDir
	File dir;

	private final LinkedList<c5277Instance> started = new LinkedList<>();

	@AfterEach
	void stop()
	{
		// Shuts down every recorded instance, including the second one savesAndLoadsBack starts to
		// read the saved file.
		started.parallelStream().forEach(c5277Instance::shutdown);
	}

	private c5277Instance start() throws Exception
	{
		c5277Instance inst = TestController.start(dir, 0, EControllerType.CLOUD);
		started.add(inst);
		return inst;
	}

	/**
	 * A project with a CLOUD controller (optionally carrying LICENSE bytes) and location 7.
	 */
	private static wObject project(long _timestamp, byte[] _license) throws Exception
	{
		wObject controller = new wObject(wDict.CONTROLLER);
		controller.add(new wNumber(wDict.SERIAL, 1L));
		controller.add(new wNumber(wDict.TYPE_ID, EControllerType.CLOUD.getId()));
		// With no licence the LICENSE field is left out altogether, not added empty.
		if(null != _license) controller.add(new wBytes(wDict.LICENSE, _license));
		wObject location = new wObject();
		location.add(new wNumber(wDict.ID, 7L));
		location.add(new wString(wDict.NAME, "home"));
		location.add(new wString(wDict.COMMENT, ""));
		location.add(new wNumber(wDict.DISABLED, false));
		location.add(new wArray(wDict.PLACES));
		location.add(new wArray(wDict.DEVICES));
		wArray locations = new wArray(wDict.LOCATIONS);
		locations.add(location);
		wObject result = new wObject(wDict.PROJECT);
		result.add(new wNumber(wDict.TIMESTAMP, _timestamp));
		result.add(controller);
		result.add(new wArray(wDict.GATEWAYS));
		result.add(locations);
		return result;
	}

	@Test
	void savesAndLoadsBack() throws Exception
	{
		c5277Instance inst = start();
		Config config = inst.getConfig();
		// Serial 0x1234 with key "key"; the loaded config must return the same key and, as its
		// hash, the SHA-256 digest of the key's UTF-8 bytes.
		config.registrate(0x1234L, "key");
		config.setProject(new Project(inst, project(1000L, null)));
		wObject group = new wObject();
		group.add(new wNumber(wDict.ID, 3L));
		group.add(new wNumber(wDict.LOCATION_ID, 7L));
		group.add(new wString(wDict.NAME, "group"));
		group.add(new wNumber(wDict.DISABLED, false));
		group.add(new wArray(wDict.SCENARIOS));
		wObject scb = new wObject(wDict.SCB);
		scb.add(new wNumber(wDict.TIMESTAMP, 2000L));
		wArray groups = new wArray(wDict.SCENARIO_GROUPS);
		groups.add(group);
		scb.add(groups);
		config.setScenarios(new ScenariosBlock(inst, scb));
		config.save();

		// A second instance in the same temp directory reads what save wrote, so these checks go
		// through the file and not through the first instance's memory.
		Config loaded = start().getConfig();
		assertEquals(0x1234L, loaded.getSerial());
		assertEquals("key", loaded.getKey());
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("key".getBytes(StandardCharsets.UTF_8)), loaded.getHash());
		assertEquals(1000L, loaded.getProject().getTimestamp());
		assertTrue(loaded.getProject().getLocations().containsKey(7L));
		assertEquals(2000L, loaded.getScenariosBlock().getTimestamp());
		assertTrue(loaded.getScenariosBlock().getScenarioGroups().containsKey(3L));
	}

	@Test
	void limitUnlessCloudLicenceForRunningProject() throws Exception
	{
		c5277Instance inst = start();
		Config config = inst.getConfig();
		config.setProject(new Project(inst, project(1000L, null)));
		// A project with no licence is limited; a licence bound to timestamp 999 does not match
		// the project's 1000, so the limit stays.
		assertTrue(config.getLimit());
		config.setLicense(new byte[] {1, 2}, 999L);
		assertTrue(config.getLimit());

		wObject body = new wObject(wDict.BODY);
		body.add(new wNumber(wDict.SESSION_ID, inst.getSessionManager().createSession()));
		// Timestamp 0 with licence bytes {1, 2} inside CONTROLLER, applied through the LAN
		// PROJECT_APPLY function in a freshly created session.
		body.add(project(0L, new byte[] {1, 2}));
		wPacket resp = LocalFunctionManager.exec(inst, new wPacket(2, 1, EProtocolCode.PROJECT_APPLY, body), "/127.0.0.1:1");
		assertEquals(EProtocolCode.OK.getId(), resp.getCode());
		// The locally applied project ends up with a negative timestamp, and the licence bytes
		// carried in it do not lift the limit by themselves.
		assertTrue(config.getProject().getTimestamp() < 0);
		assertTrue(config.getLimit());

		// Binding the same bytes to the project's current, negative timestamp is what lifts the
		// limit.
		config.setLicense(new byte[] {1, 2}, config.getProject().getTimestamp());
		assertFalse(config.getLimit());
		// A further local apply carries the cloud licence over.
		LocalFunctionManager.exec(inst, new wPacket(2, 2, EProtocolCode.PROJECT_APPLY, body), "/127.0.0.1:1");
		assertFalse(config.getLimit());
	}

	@Test
	void dataMarksDeliveredOnlyWhatItAppended() throws Exception
	{
		c5277Instance inst = start();
		inst.getConfig().setProject(new Project(inst, project(1000L, null)));
		Communicator communicator = inst.getCommunicator();
		// Before the append: one plain order and one EPROrder that has a result, one inform
		// message for location 7 and one log record, so the body gets two orders and one event.
		Order sent = new Order(inst, 1, EControllerOrderType.INFO);
		EPROrder changed = new EPROrder(inst, null, EControllerOrderType.INFO, null);
		changed.setEpr(EProcResult.OK);
		communicator.addOrder(sent);
		communicator.addOrder(changed);
		communicator.addInformMessage(new InformMessage(inst, 1, 7, 2, 3));
		// Remote logging is switched on so the log record is part of what Data gathers; the last
		// two asserts check which records remain.
		inst.getLog().setRemoteLogging(true);
		inst.log("appended record");

		Data data = new Data(inst);
		wObject body = new wObject(wDict.BODY);
		data.append(body);
		assertEquals(2, body.get(wDict.ORDERS).getItems().size());
		assertEquals(1, body.get(wDict.LOCATIONS).getItems().get(0).get(wDict.EVENTS).getItems().size());

		// After the append: a new order, a changed result on the EPROrder, a second inform message
		// and a new log record, none of which setInformed may drop.
		Order late = new Order(inst, 2, EControllerOrderType.INFO);
		communicator.addOrder(late);
		changed.setEpr(EProcResult.FAULT);
		communicator.addInformMessage(new InformMessage(inst, 2, 7, 2, 3));
		inst.log("late record");
		data.setInformed();

		// Only the plain sent order is gone: changed stays because its result changed after the
		// append, and late was never appended.
		assertEquals(List.of(changed, late), communicator.getOrdersCopy());
		assertEquals(1, communicator.getIms(7).size());
		assertTrue(inst.getLog().getRecords().stream().noneMatch(r -> r.toString().contains("appended record")));
		assertTrue(inst.getLog().getRecords().stream().anyMatch(r -> r.toString().contains("late record")));
	}
}

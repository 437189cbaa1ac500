package ru.p5277.controller.base.local.scenarios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.p5277.controller.base.TestController.await;

import c5277_interfaces.LogHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.scenarios.SCMeasures;
import c5277_interfaces.scenarios.ScenarioInstance;
import c5277_interfaces.scenarios.info.messages.Message;
import c5277_interfaces.scenarios.info.messages.PushMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.TestController;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EScenarioGroupState;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.orders.Order;
import standin.WJson;

/**
 * The scenario engine on a started controller (cloud-only path, its server port unanswered): a
 * scenarios block parsed from JSON runs against the project's devices, whose datashots the tests
 * set. Device 1 is read by conditions, device 2 gets the commands, device 3 is a scenario blocker.
 */
@Timeout(30)
class ScenarioDispatcherTest
{
	/**
	 * Format arguments in order: ID, TYPE_ID, VENDOR_ID, DEVICE_ID. Every device has no gateway
	 * and no params.
	 */
	private static final String DEVICE = "{\"ID\":%d,\"TYPE_ID\":%d,\"VENDOR_ID\":%d,\"DEVICE_ID\":%d,\"NAME\":\"d\",\"ICON\":\"\",\"COMMENT\":\"\","
			+ "\"PLACE_ID\":1,\"DISABLED\":false,\"GATEWAY_ID\":null,\"OWNER_IFACE_ID\":null,\"PARAMS\":[]}";
	/**
	 * Devices 1 and 2 share device type 1, and device 3 has type 2. There are no gateways,
	 * interfaces or services.
	 */
	private static final String PROJECT = "{\"TIMESTAMP\":1,\"EXP_TIME\":3,\"CNTR_IFACES\":[],\"GW_IFACES\":[],\"GW_TYPES\":[],\"DEVICE_TYPES\":["
			+ "{\"ID\":1,\"VENDOR_ID\":256,\"DEVICE_ID\":1,\"EXTRASCAN\":false,\"PNP\":false,\"REALM_ID\":0},"
			+ "{\"ID\":2,\"VENDOR_ID\":0,\"DEVICE_ID\":3,\"EXTRASCAN\":false,\"PNP\":false,\"REALM_ID\":0}],"
			+ "\"CONTROLLER\":{\"SERIAL\":1,\"TYPE_ID\":2,\"COMMENT\":\"\",\"LOGGING\":false,\"LOG_LEVEL\":3},\"GATEWAYS\":[],\"SERVICES\":[],"
			+ "\"LOCATIONS\":[{\"ID\":1,\"NAME\":\"Home\",\"COMMENT\":\"\",\"DISABLED\":false,\"PLACES\":[{\"ID\":1,\"NAME\":\"Hall\",\"COMMENT\":\"\"}],"
			+ "\"DEVICES\":[" + String.format(DEVICE, 1, 1, 256, 1) + "," + String.format(DEVICE, 2, 1, 256, 1) + "," + String.format(DEVICE, 3, 2, 0, 3) + "]}]}";
	/**
	 * Scenario param type IDs that the tests name; other types appear as plain numbers.
	 */
	private static final int START = 26, INT_EXEC = 20, MEASURES_UPDATE = 22, CONDITION_AND = 14, DEVICES_CONTROL = 13;

	@TempDir
	File dir;
	private c5277Instance inst;

	@BeforeEach
	void start() throws Exception
	{
		// Limited to the cloud-only controller type, with a cloud port where nothing answers.
		inst = TestController.start(dir, 0, EControllerType.CLOUD);
		inst.getConfig().setProject(new Project(inst, WJson.parse(wDict.PROJECT, PROJECT)));
		// The project's first poll (the devices fail to init) is over before the tests set data.
		await(() -> !inst.getConfig().getProject().isBusy());
	}

	@AfterEach
	void stop()
	{
		inst.shutdown();
	}

	/**
	 * A scenario from its id and its params as type id, value pairs.
	 */
	private static String scenario(long _id, Object... _params)
	{
		// Param IDs are _id * 10 + i, so scenario 1 gets 10, 12 and 14. Up to five pairs stay
		// clear of the next scenario's IDs.
		StringBuilder params = new StringBuilder();
		// _params goes in pairs; an odd count throws on the missing value.
		for(int i = 0; i < _params.length; i += 2)
			params.append(0 == i ? "" : ",").append(new JSONObject().put("ID", _id * 10 + i).put("TYPE_ID", _params[i]).put("VALUE", _params[i + 1]));
		return "{\"ID\":" + _id + ",\"NAME\":\"s" + _id + "\",\"COMMENT\":\"\",\"DISABLED\":false,\"PARAMS\":[" + params + "]}";
	}

	/**
	 * Applies a block of one group (location 1) with the scenarios and waits for it to start.
	 */
	private void apply(String... _scenarios) throws Exception
	{
		// Each call replaces the whole block: one group with ID 1 on location 1.
		inst.getConfig().setScenarios(new ScenariosBlock(inst, WJson.parse(wDict.SCB,
				"{\"TIMESTAMP\":1,\"SCENARIO_GROUPS\":[{\"ID\":1,\"LOCATION_ID\":1,\"NAME\":\"g\",\"DISABLED\":false,\"SCENARIOS\":[" + String.join(",", _scenarios) + "]}]}")));
		await(() -> EScenarioGroupState.STARTED == inst.getConfig().getScenariosBlock().getScenarioGroups().get(1L).getState());
	}

	/**
	 * The commands queued on device 2 for the channel.
	 */
	private List<Command> commands(int _channel)
	{
		// Reads a copy of the queue filtered to the channel, so it can be polled while the
		// dispatcher adds commands.
		return inst.getConfig().getProject().getDevice(2).getCommandsContainer().getCommandsCopy().stream().filter(c -> _channel == c.getChannelNum()).toList();
	}

	/**
	 * Bit 24 set over LEVEL's ID: the same key the datashots store and the conditions name.
	 */
	private static final int LEVEL_1 = 1 << 24 | EMeasureType.LEVEL.getId();

	private void level(int _value)
	{
		// A new datashot each time, so measures put earlier are gone; only LEVEL_1 is set.
		Datashot shot = new Datashot(inst);
		shot.getMeasures().put(LEVEL_1, _value);
		shot.setNetworkStatus(ENetworkStatus.OK);
		inst.getConfig().getProject().getDevice(1).setDatashot(shot);
	}

	@Test
	void measureConditionSwitchesChannel() throws Exception
	{
		String condition = Utils.printBase64Binary(WJson.toBytes(WJson.parse(null, "{\"DEVICES\":[{\"ID\":1,\"ITEMS\":[{\"MID\":1,\"MEASURE_TYPE_ID\":" + LEVEL_1
				+ ",\"ANALYZE_TYPE_ID\":0,\"CONDITION_TYPE_ID\":3,\"VALUE1\":\"50\",\"VALUE2\":\"\",\"LOCK\":false}]}]}")));
		// Against VALUE1 50 the condition holds for 70 and not for 10, as the asserts below check.
		apply(scenario(1, MEASURES_UPDATE, "", CONDITION_AND, condition, DEVICES_CONTROL, "2,1->1"));
		level(10);
		// A pass at once, instead of the next periodic one, sees the level below the condition.
		inst.getScenarioDispatcher().force();
		// The pause lets a wrongful command show before the check that none came.
		Thread.sleep(300);
		assertTrue(commands(1).isEmpty());
		level(70);
		// The new datashot alone brings the next pass; no force is needed.
		await(() -> !commands(1).isEmpty());
		assertEquals(ECommandType.TURN_ON, commands(1).get(0).getType());
	}

	@Test
	void measureConditionNopAndInfiniteReadings() throws Exception
	{
		// AND of a NOP item on a boolean reading, which decides nothing, and an infinite reading
		// above the limit.
		String condition = Utils.printBase64Binary(WJson.toBytes(WJson.parse(null, "{\"DEVICES\":[{\"ID\":1,\"ITEMS\":["
				+ "{\"MID\":1,\"MEASURE_TYPE_ID\":" + EMeasureType.CNTR_PORT.getId() + ",\"ANALYZE_TYPE_ID\":0,\"CONDITION_TYPE_ID\":0,\"VALUE1\":\"\",\"VALUE2\":\"\",\"LOCK\":false},"
				+ "{\"MID\":2,\"MEASURE_TYPE_ID\":" + EMeasureType.HUMIDITY.getId() + ",\"ANALYZE_TYPE_ID\":0,\"CONDITION_TYPE_ID\":3,\"VALUE1\":\"50\",\"VALUE2\":\"\",\"LOCK\":false}]}]}")));
		apply(scenario(1, MEASURES_UPDATE, "", CONDITION_AND, condition, DEVICES_CONTROL, "2,1->1"));
		Datashot shot = new Datashot(inst);
		shot.getMeasures().put(EMeasureType.CNTR_PORT.getId(), true);
		// The infinite reading must still count as above 50 for the AND to hold.
		shot.getMeasures().put(EMeasureType.HUMIDITY.getId(), Float.POSITIVE_INFINITY);
		shot.setNetworkStatus(ENetworkStatus.OK);
		inst.getConfig().getProject().getDevice(1).setDatashot(shot);
		await(() -> !commands(1).isEmpty());
	}

	@Test
	void measuresUpdateAfterDeviceReplaced() throws Exception
	{
		String condition = Utils.printBase64Binary(WJson.toBytes(WJson.parse(null, "{\"DEVICES\":[{\"ID\":4,\"ITEMS\":[{\"MID\":1,\"MEASURE_TYPE_ID\":" + LEVEL_1
				+ ",\"ANALYZE_TYPE_ID\":0,\"CONDITION_TYPE_ID\":3,\"VALUE1\":\"50\",\"VALUE2\":\"\",\"LOCK\":false}]}]}")));
		apply(scenario(1, MEASURES_UPDATE, "", CONDITION_AND, condition, DEVICES_CONTROL, "2,1->1"), scenario(2, START, "", DEVICES_CONTROL, "2,2->1"));
		// Scenario 2 runs in the first pass, after scenario 1 saw the measures of devices 1, 2, 3.
		await(() -> !commands(2).isEmpty());
		// As many devices as before: device 1 is replaced by device 4.
		inst.getConfig().setProject(new Project(inst, WJson.parse(wDict.PROJECT, PROJECT.replace(String.format(DEVICE, 1, 1, 256, 1), String.format(DEVICE, 4, 1, 256, 1)))));
		// The new project's first poll must end before data is set, as in start.
		await(() -> !inst.getConfig().getProject().isBusy());
		Datashot shot = new Datashot(inst);
		shot.getMeasures().put(LEVEL_1, 70);
		shot.setNetworkStatus(ENetworkStatus.OK);
		// Only device 4 now carries the level; the condition names device 4, so channel 1 must
		// follow.
		inst.getConfig().getProject().getDevice(4).setDatashot(shot);
		await(() -> !commands(1).isEmpty());
	}

	@Test
	void deviceStateReasonFollowsFlags() throws Exception
	{
		// Device 1 has data before the block starts, so both rules begin from a device that has
		// reported.
		level(10);
		apply(scenario(1, 16, "O,5", DEVICES_CONTROL, "2,1->1"), scenario(2, 16, "F,5", DEVICES_CONTROL, "2,2->1"));
		// Ten minutes on, device 1 has been silent past the 5 minutes: only the offline rule fires.
		inst.setTimeDelta(10 * 60000L);
		await(() -> !commands(2).isEmpty());
		assertTrue(commands(1).isEmpty());
		// New data, then a minute on: the device is back for longer than PERIOD.
		level(10);
		inst.setTimeDelta(11 * 60000L);
		await(() -> !commands(1).isEmpty());
	}

	@Test
	void periodForbidsControl() throws Exception
	{
		// Scenario 2 has no period and shows that the pass ran; scenario 1's period lies in 2000
		// and must keep channel 1 untouched.
		apply(scenario(1, START, "", 6, "00:00 01.01.2000 - 00:00 02.01.2000", DEVICES_CONTROL, "2,1->1"), scenario(2, START, "", DEVICES_CONTROL, "2,2->1"));
		await(() -> !commands(2).isEmpty());
		// The pause lets a wrongful command on channel 1 show before the check.
		Thread.sleep(300);
		assertTrue(commands(1).isEmpty());
	}

	@Test
	void blockerFactorForbidsControl() throws Exception
	{
		// Blocker channel 1 on, channel 0 never set (off).
		inst.getConfig().getProject().getDevice(3).addCommand(new Command(inst, ECommandSource.CLIENT, ECommandType.TURN_ON, 3, 1, null, 0));
		// Scenario 1 depends on blocker channel 0 and scenario 2 on channel 1; only scenario 2's
		// command may appear.
		apply(scenario(1, START, "", 29, "3,0", DEVICES_CONTROL, "2,1->1"), scenario(2, START, "", 29, "3,1", DEVICES_CONTROL, "2,2->1"));
		await(() -> !commands(2).isEmpty());
		Thread.sleep(300);
		assertTrue(commands(1).isEmpty());
	}

	@Test
	void triggerDelaysControl() throws Exception
	{
		apply(scenario(1, START, "", 32, "2,0", DEVICES_CONTROL, "2,1->1"), scenario(2, START, "", DEVICES_CONTROL, "2,2->1"));
		await(() -> !commands(1).isEmpty() && !commands(2).isEmpty());
		// The trigger counts whole seconds: 2 s of wait are more than 1 s after the start.
		assertTrue(commands(1).get(0).getTimestamp() - commands(2).get(0).getTimestamp() > 1000);
	}

	@Test
	void informMessageQueued() throws Exception
	{
		String text = Utils.printBase64Binary("Started".getBytes(StandardCharsets.UTF_8));
		// The message text goes base64-encoded as the second field of param type 9.
		apply(scenario(1, START, "", 9, "0," + text + ",,P"));
		await(() -> null != inst.getCommunicator().getIms(1) && !inst.getCommunicator().getIms(1).isEmpty());
		// The queued message carries the ID of the scenario that sent it.
		assertEquals(1L, inst.getCommunicator().getIms(1).get(0).getWObjs().get(wDict.SCENARIO_ID).getLong());
	}

	/**
	 * A user's script plug-in: it always asks for one push.
	 */
	public static class PushScript extends ScenarioInstance
	{
		public PushScript(LogHandler _log, long _timeDelta)
		{
		}

		@Override
		public boolean exec(Map<Long, SCMeasures> _dms, LinkedList<Message> _messages)
		{
			// One PushMessage on every run, with the "script" text the test looks for; true
			// reports the run as done.
			_messages.add(new PushMessage(List.of(1L), "t", "script"));
			return true;
		}
	}

	@Test
	void scriptInformQueuesScriptMessage() throws Exception
	{
		// Type 34 takes the script class by its binary name as the first field.
		apply(scenario(1, START, "", 34, PushScript.class.getName() + ",,,P"));
		await(() -> null != inst.getCommunicator().getIms(1) && !inst.getCommunicator().getIms(1).isEmpty());
		assertTrue(inst.getCommunicator().getIms(1).get(0).getWObjs().toJSON(wDict.ACTION).contains("\"script\""));
	}

	@Test
	void executedByOrderAndLauncher() throws Exception
	{
		apply(scenario(4, INT_EXEC, "", DEVICES_CONTROL, "2,1->1"));
		// Goes through execOrder, unlike the other tests, which call exec directly.
		inst.execOrder(Order.getOrder(inst, WJson.parse(null, "{\"TYPE_ID\":12,\"SCENARIO_ID\":4}")));
		await(() -> !commands(1).isEmpty());
		// A launcher EXECUTE command names the scenario by its channel number.
		Command command = new Command(inst, ECommandSource.CLIENT, ECommandType.EXECUTE, 9, 4, null, 0);
		inst.getScenarioDispatcher().add_command(command);
		// The result stays null until the dispatcher has handled the command; it must then be
		// true.
		await(() -> null != command.getResult());
		assertTrue(command.getResult());
	}
}

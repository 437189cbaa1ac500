/*
 * Drives a running controller instance's LAN request handling from outside, over TCP on loopback
 * (UDP for discovery), and checks each reply code and the instance's configuration afterwards.
 * Each test gets a new instance in its own temporary directory. Most tests first call install,
 * which registers the serial and key, logs in, and applies the sample project. Later calls go
 * through request, which puts the stored session id into every JSON body. The session field is
 * written by login and read by request, so login must run before any session-bound request in a
 * test.
 */
package ru.p5277.controller.base.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static ru.p5277.controller.base.TestController.await;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.TestController;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EScenarioGroupState;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import standin.lan.LanClient;

/**
 * The LAN jobs of a started c5277Instance (the cloud link points at a closed port), each request
 * sent with the LAN client stand-in over TCP (discovery over UDP) to port 15277 on loopback; run
 * it in a network namespace of its own. The project is the cloud sample, applied with PROJECT_APPLY.
 */
@Timeout(60)
class LanFunctionsTest
{
	/**
	 * These are the credentials registered through config.registrate and presented in LOGIN; the
	 * wrong-key check depends on KEY differing from "wrong".
	 */
	private static final long SERIAL = 0x1234;
	private static final String KEY = "test-key";

	/**
	 * JUnit gives each test a fresh directory, so savedProjectTimestamp(dir) reads only what this
	 * test's instance wrote.
	 */
	@TempDir
	File dir;
	private c5277Instance inst;
	private Config config;
	/**
	 * The session id from the last successful login, zero until login runs; request sends it as
	 * SESSION_ID.
	 */
	private long session;

	@BeforeEach
	void start() throws Exception
	{
		// A new instance per test keeps registrations, sessions and projects from carrying over
		// between tests.
		inst = TestController.start(dir, 0, null);
		config = inst.getConfig();
	}

	@AfterEach
	void stop()
	{
		// Shutdown after each test matters because every test's instance serves the same constant
		// CLIENT_PORT.
		inst.shutdown();
	}

	private static wPacket send(EProtocolCode _code, String _json) throws Exception
	{
		return LanClient.send("tcp", "127.0.0.1", c5277Instance.CLIENT_PORT, _code, _json);
	}

	private static EProtocolCode code(wPacket _reply)
	{
		return EProtocolCode.fromID(_reply.getCode());
	}

	/**
	 * The request with this session and the given fields.
	 */
	private wPacket request(EProtocolCode _code, String _fields) throws Exception
	{
		// The body is built by plain concatenation, so _fields must already be valid JSON members.
		// For session 5 and "\"ID\":1" it gives {"SESSION_ID":5,"ID":1}, and an empty string gives
		// {"SESSION_ID":5} with no dangling comma.
		return send(_code, "{\"SESSION_ID\":" + session + (_fields.isEmpty() ? "" : "," + _fields) + "}");
	}

	private wPacket discover() throws Exception
	{
		return LanClient.send("udp", "127.0.0.1", c5277Instance.CLIENT_PORT, EProtocolCode.CNTR_DISCOVERY, "{}");
	}

	private void login() throws Exception
	{
		wPacket reply = send(EProtocolCode.LOGIN, "{\"SERIAL\":" + SERIAL + ",\"KEY\":\"" + KEY + "\"}");
		assertEquals(EProtocolCode.OK, code(reply));
		// Keeping the returned id here is what makes later request calls authenticated.
		session = reply.getBody().get(wDict.SESSION_ID).getLong();
	}

	/**
	 * Registers, logs in and applies the sample project.
	 */
	private void install() throws Exception
	{
		config.registrate(SERIAL, KEY);
		login();
		// The sample file is read fresh each time and its CONTROLLER.SERIAL is overwritten, so the
		// applied project matches the registered serial.
		JSONObject project = new JSONObject(Files.readString(new File(TestController.SAMPLE, "project.json").toPath()));
		project.getJSONObject("CONTROLLER").put("SERIAL", SERIAL);
		// Concatenating the JSONObject embeds the whole project as a JSON value after "PROJECT":.
		assertEquals(EProtocolCode.OK, code(request(EProtocolCode.PROJECT_APPLY, "\"PROJECT\":" + project)));
	}

	@Test
	void discoveryLoginEchoLogout() throws Exception
	{
		// No answer without a serial (asked in-process: over UDP only the client's timeout would tell).
		assertNull(LocalFunctionManager.exec(inst, new wPacket(2, 1, EProtocolCode.CNTR_DISCOVERY, new wObject(wDict.BODY)), "/127.0.0.1:1"));
		// Once registered, discovery answers, and until a project is applied its reply carries the
		// KEY.
		config.registrate(SERIAL, KEY);
		assertEquals(KEY, discover().getBody().get(wDict.KEY).getString());
		assertEquals(EProtocolCode.ACCESS_DENIED, code(send(EProtocolCode.LOGIN, "{\"SERIAL\":" + SERIAL + ",\"KEY\":\"wrong\"}")));
		install();
		// After a project is applied, discovery no longer reveals the key.
		assertFalse(discover().getBody().contains(wDict.KEY));
		// A login with a project in place returns its LOCATIONS, one entry for the sample project.
		assertEquals(1, send(EProtocolCode.LOGIN, "{\"SERIAL\":" + SERIAL + ",\"KEY\":\"" + KEY + "\"}").getBody().get(wDict.LOCATIONS).getItems().size());
		assertEquals(EProtocolCode.OK, code(request(EProtocolCode.ECHO, "")));
		// Even with a valid session, CNTR_REGISTRATE is refused over LAN.
		assertEquals(EProtocolCode.UNSUPPORTED, code(request(EProtocolCode.CNTR_REGISTRATE, "")));
		assertEquals(EProtocolCode.OK, code(request(EProtocolCode.LOGOUT, "")));
		assertEquals(EProtocolCode.INVALID_SESSION, code(request(EProtocolCode.ECHO, "")));
		// A body with no SESSION_ID at all is treated the same as a logged-out session.
		assertEquals(EProtocolCode.INVALID_SESSION, code(send(EProtocolCode.PROJECT_READ, "{}")));
	}

	@Test
	void sessionAgesOnInstanceClock() throws Exception
	{
		config.registrate(SERIAL, KEY);
		// The session is stamped on the shifted instance clock, two TTLs in the past. Echo still
		// passes on that same clock. Resetting the delta to 0 jumps the clock forward two TTLs, so
		// the session's age exceeds the TTL and it expires.
		inst.setTimeDelta(-2 * SessionManager.DEFAULT_TTL);
		login();
		assertEquals(EProtocolCode.OK, code(request(EProtocolCode.ECHO, "")));
		inst.setTimeDelta(0);
		assertEquals(EProtocolCode.INVALID_SESSION, code(request(EProtocolCode.ECHO, "")));
	}

	@Test
	void locationSelectAndDataGet() throws Exception
	{
		install();
		// LOCATION_SELECT returns a LOCATIONS list whose first entry describes this controller,
		// with its SERIAL and DATA.
		wObject location = request(EProtocolCode.LOCATION_SELECT, "\"ID\":1").getBody().get(wDict.LOCATIONS).getItems().get(0);
		assertEquals(SERIAL, location.get(wDict.SERIAL).getLong());
		assertTrue(location.contains(wDict.DATA));
		assertEquals(1L, request(EProtocolCode.CNTR_DATA_GET, "\"ID\":1").getBody().get(wDict.DATA).get(wDict.ID).getLong());
		assertEquals(EProtocolCode.ABSENT, code(request(EProtocolCode.CNTR_DATA_GET, "\"ID\":99")));
	}

	@Test
	void commandQueuedOnDevice() throws Exception
	{
		install();
		// Shared by both COMMAND requests; PARAM "01" reaches the device as a parameter array
		// whose first element is 1.
		String command = "\"TYPE_ID\":1,\"DEVICE_ID\":1,\"NUM\":0,\"PARAM\":\"01\"";
		assertEquals(EProtocolCode.OK, code(request(EProtocolCode.COMMAND, "\"LOCATION_ID\":1," + command)));
		assertEquals(1, config.getProject().getDevice(1).getCommandsContainer().getCommandsCopy().getFirst().getParam()[0]);
		// An unknown location id yields ABSENT rather than queuing anything.
		assertEquals(EProtocolCode.ABSENT, code(request(EProtocolCode.COMMAND, "\"LOCATION_ID\":99," + command)));
	}

	@Test
	void cntrOrderRunsOrder() throws Exception
	{
		install();
		long timestamp = config.getProject().getTimestamp();
		// The project timestamp is negative here, so the TIMESTAMP field carries its positive
		// counterpart; after this order the instance holds no project.
		assertEquals(EProtocolCode.OK, code(request(EProtocolCode.CNTR_ORDER, "\"TYPE_ID\":15,\"TIMESTAMP\":" + -timestamp)));
		assertNull(config.getProject());
	}

	@Test
	void projectAppliedReadAndSaved() throws Exception
	{
		install();
		long timestamp = config.getProject().getTimestamp();
		// A project applied over LAN gets a negative timestamp, and PROJECT_READ must report that
		// same value.
		assertTrue(timestamp < 0);
		assertEquals(timestamp, request(EProtocolCode.PROJECT_READ, "").getBody().get(wDict.PROJECT).get(wDict.TIMESTAMP).getLong());
		// The saved-file check waits until the project leaves the disabled state.
		await(() -> !config.getProject().isDisabled());
		assertEquals(timestamp, TestController.savedProjectTimestamp(dir));
	}

	@Test
	void scenarioGroupsAppliedAndDeleted() throws Exception
	{
		install();
		// The %b slot toggles DISABLED on the same group ID 2 in location 1, which has no
		// scenarios.
		String group = "\"SCENARIO_GROUP\":{\"ID\":2,\"LOCATION_ID\":1,\"NAME\":\"Night\",\"DISABLED\":%b,\"SCENARIOS\":[]}";
		assertEquals(EProtocolCode.OK, code(request(EProtocolCode.SCENARIO_GROUP_APPLY, String.format(group, false))));
		// This object is kept so its state can still be watched after the disabling apply; the
		// group is looked up again before the delete.
		ScenarioGroup first = config.getScenariosBlock().getScenarioGroups().get(2L);
		await(() -> EScenarioGroupState.STARTED == first.getState());
		// Re-applying an identical group is answered SENSELESS.
		assertEquals(EProtocolCode.SENSELESS, code(request(EProtocolCode.SCENARIO_GROUP_APPLY, String.format(group, false))));
		assertEquals("Night", request(EProtocolCode.SCENARIO_GROUP_HEADERS, "\"LOCATION_ID\":1").getBody().get(wDict.SCENARIO_GROUPS).getItems().get(0).get(wDict.NAME).getString());
		assertEquals(EProtocolCode.ABSENT, code(request(EProtocolCode.SCENARIO_GROUP_HEADERS, "\"LOCATION_ID\":99")));
		assertEquals(0, request(EProtocolCode.SCENARIO_GROUP_GET, "\"GROUP_ID\":2").getBody().get(wDict.SCENARIOS).getItems().size());
		assertEquals(EProtocolCode.OK, code(request(EProtocolCode.SCENARIO_GROUP_APPLY, String.format(group, true))));
		await(() -> EScenarioGroupState.STOPPED == first.getState());
		ScenarioGroup second = config.getScenariosBlock().getScenarioGroups().get(2L);
		assertEquals(EProtocolCode.OK, code(request(EProtocolCode.SCENARIO_GROUP_DELETE, "\"GROUP_ID\":2")));
		await(() -> EScenarioGroupState.STOPPED == second.getState());
		// Deleting a group leaves the scenarios block with a negative timestamp, like a project
		// applied over LAN.
		assertTrue(config.getScenariosBlock().getTimestamp() < 0);
	}

	@Test
	void deviceRenamedAndReplaced() throws Exception
	{
		install();
		assertEquals(EProtocolCode.OK, code(request(EProtocolCode.DEVICE_RENAME, "\"ID\":1,\"NAME\":\"Desk lamp\",\"COMMENT\":\"new\"")));
		assertEquals(EProtocolCode.OK, code(request(EProtocolCode.DEVICE_REPLACE, "\"ID\":1,\"PLACE_ID\":7")));
		assertEquals("Desk lamp", config.getProject().getDevice(1).getName());
		// Both edits are checked on device 1; COMMENT is not checked.
		assertEquals(7L, config.getProject().getDevice(1).getPlaceId());
		assertEquals(EProtocolCode.ABSENT, code(request(EProtocolCode.DEVICE_RENAME, "\"ID\":99,\"NAME\":\"x\",\"COMMENT\":\"\"")));
	}

	@Test
	void udpDiscoveryAnswersIpv6AndOutlivesCutShortRequest() throws Exception
	{
		config.registrate(SERIAL, KEY);
		// The first half of a request is dropped; the next request is still answered.
		ByteWLink out = new ByteWLink(null, null);
		new wPacket(2, 1, EProtocolCode.CNTR_DISCOVERY, new wObject(wDict.BODY)).write(out);
		byte[] half = Arrays.copyOf(out.getBytes(), out.getBytes().length / 2);
		try(DatagramSocket socket = new DatagramSocket())
		{
			socket.send(new DatagramPacket(half, half.length, InetAddress.getLoopbackAddress(), c5277Instance.CLIENT_PORT));
		}
		assertEquals(KEY, discover().getBody().get(wDict.KEY).getString());
		// Without an interface bound to ::1, the IPv6 half is skipped rather than failed.
		assumeTrue(null != NetworkInterface.getByInetAddress(InetAddress.getByName("::1")), "no IPv6 loopback");
		assertEquals(KEY, LanClient.send("udp", "::1", c5277Instance.CLIENT_PORT, EProtocolCode.CNTR_DISCOVERY, "{}").getBody().get(wDict.KEY).getString());
	}
}

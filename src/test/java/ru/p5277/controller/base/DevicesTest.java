/*
 * Runs a controller with a real project against a StandinDevice on a free port and checks the
 * device side: polling and network statuses, commands from the cloud, the LAN and the host,
 * timers, orders, gateways, the device licence limit, the BY_CLIENT handler, the TCP and UDP
 * interfaces and datashot output. Each test builds project JSON through project and lamp, starts
 * the controller, installs the project, then waits with await for a device status or measure. The
 * StandinDevice is driven and read directly through handle and getState. data reads what the next
 * echo would carry up; inform, lan and order enter through the same functions the cloud link, LAN
 * servers and host use.
 */
package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static ru.p5277.controller.base.TestController.await;

import c5277_interfaces.Packet;
import c5277_interfaces.PacketList;
import c5277_interfaces.PnPInfo;
import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.ArchEvent;
import c5277_interfaces.events.EventEvent;
import c5277_interfaces.instances.GatewayInstance;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.InformEventHandler;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Gateway;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ScenarioBlockerDevice;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.interfaces.TCP_IP;
import ru.p5277.controller.base.local.interfaces.UDP_IP;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.network.functions.FunctionManager;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import standin.WJson;
import standin.device.StandinDevice;

/**
 * The device jobs through the real Project, Interrogator and Loader: the Loader's index maps
 * vendor 0x0100, device 0x0001 to the stand-in device library, which drives the stand-in device
 * on a free loopback port. The cloud link points at a closed port, so Data keeps what it gathers.
 */
@Timeout(60)
class DevicesTest
{
	/** Measure keys: channel << 24 | CNTR_PORT (16) or LEVEL (20). */
	private static int port(int _channel)
	{
		// Channel 1 gives 1 << 24 | 16 = 16777216 + 16 = 16777232, the TYPE_ID the first test
		// searches for in the echo JSON.
		return _channel << 24 | 16;
	}

	@TempDir
	File dir;
	private StandinDevice device;
	private c5277Instance inst;

	@BeforeEach
	void start() throws Exception
	{
		// sampleLibs fills dir with the libraries before any test starts a controller there, so
		// the Loader can find them at start.
		device = new StandinDevice(0, 4);
		TestController.sampleLibs(dir);
	}

	@AfterEach
	void stop()
	{
		// inst is set by each test itself and stays null if a test fails before starting a
		// controller.
		if(null != inst) inst.shutdown();
		device.stop();
	}

	/**
	 * Starts the controller with the given allowed type and installs the project.
	 */
	private Project start(EControllerType _allowed, String _project) throws Exception
	{
		inst = TestController.start(dir, 0, _allowed);
		return install(_project);
	}

	/**
	 * Installs (and so enables) the project.
	 */
	private Project install(String _project) throws Exception
	{
		// The project is read back from the config so the caller works with the instance the
		// config actually holds.
		inst.getConfig().setProject(new Project(inst, WJson.parse(wDict.PROJECT, _project)));
		return inst.getConfig().getProject();
	}

	/**
	 * A project of the controller type with one location; each device is "id:vendor:device:iface
	 * type" and sits on the stand-in device's port, with UID parameter "d<id>".
	 */
	private String project(EControllerType _type, String... _devices)
	{
		StringBuilder devices = new StringBuilder();
		for(String d : _devices)
		{
			// Fields by position: id, vendor, device, interface type; lamp(1) gives "1:256:1:3",
			// and vendor 256 with device 1 is the only pair in DEVICE_TYPES.
			String[] v = d.split(":");
			// Arguments are reused by index: %1$s is the id in NAME and in the UID value, %4$s the
			// interface type for both OWNER_IFACE_ID and IFACE_TYPE_ID, %5$d the StandinDevice
			// port as the second interface parameter; the first device gets no leading comma.
			devices.append(0 == devices.length() ? "" : ",").append(String.format("{\"ID\":%s,\"TYPE_ID\":1,\"VENDOR_ID\":%s,\"DEVICE_ID\":%s,\"NAME\":\"d%1$s\","
					+ "\"ICON\":\"\",\"COMMENT\":\"\",\"PLACE_ID\":1,\"DISABLED\":false,\"GATEWAY_ID\":null,\"OWNER_IFACE_ID\":%4$s,\"IFACE\":{\"IFACE_TYPE_ID\":%4$s,"
					+ "\"IFACE_NUM\":0,\"PARAMS\":[{\"ID\":1,\"EXT_PARAM_ID\":0,\"TYPE_ID\":4,\"VALUE\":\"127.0.0.1\"},{\"ID\":2,\"EXT_PARAM_ID\":0,\"TYPE_ID\":5,"
					+ "\"VALUE\":\"%5$d\"}]},\"PARAMS\":[{\"ID\":1,\"PARAM_ID\":1,\"VALUE\":\"d%1$s\"}]}", v[0], v[1], v[2], v[3], device.getPort()));
		}
		// Controller interfaces 3 and 4 have IDs equal to their TYPE_IDs, so a device whose
		// OWNER_IFACE_ID is its interface type sits on the matching controller interface.
		return "{\"TIMESTAMP\":1,\"CNTR_IFACES\":[{\"ID\":3,\"OWNER_ID\":0,\"TYPE_ID\":3,\"IFACE_NUM\":0,\"UPT_IDS\":\"4,5\"},"
				+ "{\"ID\":4,\"OWNER_ID\":0,\"TYPE_ID\":4,\"IFACE_NUM\":0,\"UPT_IDS\":\"4,5\"}],\"DEVICE_TYPES\":[{\"ID\":1,\"VENDOR_ID\":256,\"DEVICE_ID\":1,"
				+ "\"EXTRASCAN\":false,\"PNP\":false,\"REALM_ID\":0}],\"CONTROLLER\":{\"SERIAL\":1,\"TYPE_ID\":" + _type.getId() + ",\"COMMENT\":\"\",\"LOGGING\":false},"
				+ "\"LOCATIONS\":[{\"ID\":1,\"NAME\":\"Home\",\"COMMENT\":\"\",\"DISABLED\":false,\"PLACES\":[],\"DEVICES\":[" + devices + "]}],\"GATEWAYS\":[],\"SERVICES\":[]}";
	}

	private static String lamp(int _id)
	{
		// A lamp on controller interface 3; byClientHandsMeasuresToHostHandler writes its device
		// string by hand with interface 4.
		return _id + ":256:1:3";
	}

	private static void awaitStatus(Device _device, ENetworkStatus _status) throws InterruptedException
	{
		await(() -> _status == _device.getDatashot().getNetworkStatus());
	}

	/**
	 * What the next echo carries up, as JSON.
	 */
	private String data() throws Exception
	{
		// Tests match fragments of this JSON with contains, so an expected fragment must follow
		// the field order and spacing of the output exactly.
		return TestController.up(inst).toJSON(wDict.ACTION);
	}

	/**
	 * The cloud's CNTR_INFORM with this body, as the cloud link hands it over.
	 */
	private void inform(String _body) throws Exception
	{
		// Enters through FunctionManager as a cloud packet would and fails the test unless the
		// reply code is OK.
		assertEquals(EProtocolCode.OK.getId(), FunctionManager.exec(inst, new wPacket(0, 1, EProtocolCode.CNTR_INFORM, WJson.parse(wDict.BODY, _body))).getCode());
	}

	/**
	 * A LAN COMMAND in a fresh session, as the LAN servers hand it over.
	 */
	private void lan(long _deviceId, ECommandType _type, int _channel, String _param) throws Exception
	{
		// A new session per call keeps SESSION_ID valid; NUM carries the channel and PARAM the
		// command parameter string.
		String body = String.format("{\"SESSION_ID\":%d,\"LOCATION_ID\":1,\"DEVICE_ID\":%d,\"TYPE_ID\":%d,\"NUM\":%d,\"PARAM\":\"%s\"}", inst.getSessionManager().createSession(), _deviceId, _type.getId(), _channel, _param);
		assertEquals(EProtocolCode.OK.getId(), LocalFunctionManager.exec(inst, new wPacket(0, 1, EProtocolCode.COMMAND, WJson.parse(wDict.BODY, body)), "").getCode());
	}

	private void order(int _type, String _more) throws Exception
	{
		// Built with SESSION_ID 1 and DEVICE_ID 1 and run on the host path; _more adds further
		// fields, such as an SN, with its own leading comma.
		inst.execOrder(Order.getOrder(inst, WJson.parse(null, "{\"TYPE_ID\":" + _type + ",\"SESSION_ID\":1,\"DEVICE_ID\":1" + _more + "}")));
	}

	@Test
	void pollsMeasuresThenReportsUnreachableWhenConnectionFails() throws Exception
	{
		// The device state is set before the controller starts, so the first poll already sees
		// channel 1 on and channel 2 at 7.
		device.handle("ON 1", null);
		device.handle("SET 2 7", null);
		Project project = start(null, project(EControllerType.PC, lamp(1)));
		Device lamp = project.getDevice(1);
		awaitStatus(lamp, ENetworkStatus.OK);
		assertEquals(true, lamp.getDatashot().getMeasures().get(port(1)));
		// 2 << 24 | 20 is the LEVEL key of channel 2.
		assertEquals(7, lamp.getDatashot().getMeasures().get(2 << 24 | 20));
		assertTrue(data().contains("{\"TYPE_ID\":16777232,\"VALUE\":\"true\"}"));
		assertSame(lamp, project.getDeviceByUId("d1"));
		// With the device stopped the lamp first turns UNSTABLE; a further inquiryRequest takes it
		// to UNREACHABLE, which goes up as TYPE_ID 3.
		device.stop();
		awaitStatus(lamp, ENetworkStatus.UNSTABLE);
		lamp.inquiryRequest(false);
		awaitStatus(lamp, ENetworkStatus.UNREACHABLE);
		assertTrue(data().contains("{\"TYPE_ID\":3,\"VALUE\":" + ENetworkStatus.UNREACHABLE.getId() + "}"));
	}

	@Test
	void cloudCommandsSwitchAndSetChannels() throws Exception
	{
		Device lamp = start(null, project(EControllerType.PC, lamp(1))).getDevice(1);
		awaitStatus(lamp, ENetworkStatus.OK);
		// Two commands for device 1: ID 21 of type 1 on channel 1, and ID 22 of type 4 on channel
		// 2 with PARAM 0000002A, hex for the 42 the next wait expects.
		inform("{\"LOCATIONS\":[{\"DEVICES\":[{\"ID\":1,\"COMMANDS\":[{\"ID\":21,\"TYPE_ID\":1,\"DEVICE_ID\":1,\"NUM\":1,\"PARAM\":\"\",\"TIMESTAMP\":1},"
				+ "{\"ID\":22,\"TYPE_ID\":4,\"DEVICE_ID\":1,\"NUM\":2,\"PARAM\":\"0000002A\",\"TIMESTAMP\":2}]}]}]}");
		await(() -> Integer.valueOf(42).equals(lamp.getDatashot().getMeasures().get(2 << 24 | 20)) && Boolean.TRUE.equals(lamp.getDatashot().getMeasures().get(port(1))));
		assertTrue(device.getState(1));
		// Results arrive after the device acts, so the wait for every command to carry one comes
		// before RESULT is looked for in data.
		await(() -> lamp.getCommandsContainer().getCommandsCopy().stream().allMatch(c -> null != c.getResult()));
		assertTrue(data().contains("\"ID\":22,\"RESULT\":true"));
	}

	@Test
	void lanCommandSwitchesTimerRunsAndCancelStopsIt() throws Exception
	{
		Device lamp = start(null, project(EControllerType.PC, lamp(1))).getDevice(1);
		awaitStatus(lamp, ENetworkStatus.OK);
		// No commands added to the empty queue: nothing happens.
		lamp.addCommands(new LinkedList<>());
		lan(1, ECommandType.SWITCH, 0, "");
		await(() -> device.getState(0));
		// SET_TIMER: TURN_ON at once, TURN_OFF 300 ms later
		lan(1, ECommandType.SET_TIMER, 1, "0100000000020000012C");
		await(() -> device.getState(1));
		await(() -> !device.getState(1));
		// TURN_ON in 800 ms, no end; cancelled once scheduled. TURN_ON in 800 ms, TURN_OFF 300 ms
		// later; replaced by the user's TURN_ON, so neither timer command comes. The same timer on
		// channel 0 (on) replaced by a TURN_ON at once, no end: the first timer's TURN_OFF never comes.
		lan(1, ECommandType.SET_TIMER, 2, "01000003200000000000");
		lan(1, ECommandType.SET_TIMER, 3, "0100000320020000012C");
		lan(1, ECommandType.SET_TIMER, 0, "0100000320020000012C");
		lan(1, ECommandType.SET_TIMER, 0, "01000000000000000000");
		// All four timers must be handled before CANCEL and TURN_ON arrive, so those find the
		// timers already scheduled.
		await(() -> lamp.getCommandsContainer().getCommandsCopy().stream().allMatch(c -> null != c.getResult()));
		lan(1, ECommandType.CANCEL, 2, "");
		lan(1, ECommandType.TURN_ON, 3, "");
		await(() -> device.getState(3));
		// 1200 ms outlasts the 800 ms starts plus the 300 ms ends of the timers, so any timer
		// command still due would have reached the device before the asserts.
		Thread.sleep(1200);
		assertFalse(device.getState(2));
		assertTrue(device.getState(3));
		assertTrue(device.getState(0));
	}

	@Test
	void gatewaysWithoutUsableInterfaceLeaveProjectRunning() throws Exception
	{
		// Gateway 1 on the controller's UART, which a PC does not build; gateway 2 behind it and
		// device 4 behind that, neither with interface info. No gateway library is there.
		String json = project(EControllerType.PC, lamp(1)).replace("\"CNTR_IFACES\":[", "\"CNTR_IFACES\":[{\"ID\":5,\"OWNER_ID\":0,\"TYPE_ID\":1,\"IFACE_NUM\":0},")
				.replace("]}],\"GATEWAYS\":[]", ",{\"ID\":4,\"TYPE_ID\":1,\"VENDOR_ID\":256,\"DEVICE_ID\":1,\"NAME\":\"d4\",\"ICON\":\"\",\"COMMENT\":\"\",\"PLACE_ID\":1,"
				+ "\"DISABLED\":false,\"GATEWAY_ID\":2,\"OWNER_IFACE_ID\":1,\"PARAMS\":[]}]}],\"GW_IFACES\":[{\"ID\":1,\"OWNER_ID\":1,\"TYPE_ID\":3,\"IFACE_NUM\":0,"
				+ "\"DIRECTION\":\"UP\"}],\"GW_TYPES\":[{\"ID\":1,\"VENDOR_ID\":256,\"DEVICE_ID\":2,\"PNP\":false,\"EXTRASCAN\":false}],\"GATEWAYS\":["
				+ "{\"ID\":1,\"TYPE_ID\":1,\"VENDOR_ID\":256,\"DEVICE_ID\":2,\"COMMENT\":\"\",\"GATEWAY_ID\":null,\"OWNER_IFACE_ID\":5,\"PARAMS\":[]},"
				+ "{\"ID\":2,\"TYPE_ID\":1,\"VENDOR_ID\":256,\"DEVICE_ID\":2,\"COMMENT\":\"\",\"GATEWAY_ID\":1,\"OWNER_IFACE_ID\":1,\"PARAMS\":[]}]");
		// Neither the gateway on an interface a PC does not build nor device 4 behind gateway 2
		// may stop the project: it still enables and lamp 1 still polls, while device 4 ends in
		// INIT_FAULT.
		Project project = start(null, json);
		await(() -> !project.isDisabled());
		awaitStatus(project.getDevice(1), ENetworkStatus.OK);
		awaitStatus(project.getDevice(4), ENetworkStatus.INIT_FAULT);
		// A reloaded project's gateway equals the old one.
		Project again = install(json);
		// equals, not identity, since the two gateways belong to two different Project instances.
		assertTrue(again.getGateway(1).equals(project.getGateway(1)));
		awaitStatus(again.getDevice(4), ENetworkStatus.INIT_FAULT);
		// With libraries on both gateways, gateway 2 still has no interface to ask gateway 1 for.
		Gateway gateway = again.getGateway(2);
		// Proxies answering null to every call serve as gateway instances, so init runs with both
		// gateways having one; gateway 2 must still stay uninitialized.
		again.getGateway(1).set_instance((GatewayInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GatewayInstance.class}, (_p, _m, _a) -> null));
		gateway.set_instance((GatewayInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GatewayInstance.class}, (_p, _m, _a) -> null));
		gateway.init(null);
		assertFalse(gateway.isInitialized());
	}

	@Test
	void secondEnableBeforeFirstTickStartsNoSecondTimer() throws Exception
	{
		inst = TestController.start(dir, 0, null);
		// Threads alive before the install; after disable no new thread whose name starts with
		// Timer- (the default java.util.Timer thread name) may remain, which a second timer
		// started by the extra enable would leave.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Project project = install(project(EControllerType.PC, lamp(1)));
		project.enable();
		await(() -> !project.isDisabled());
		project.disable();
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(_t -> !before.contains(_t) && _t.getName().startsWith("Timer-")));
	}

	@Test
	void hostAndLanCommandsReachDeviceAndBlockerKeepsStates() throws Exception
	{
		// Device 3 is vendor 0, device 3 on interface 3, used below as a ScenarioBlockerDevice;
		// its channel states come from a host TURN_ON on channel 2 and a LAN SWITCH on channel 1.
		String json = project(EControllerType.PC, lamp(1), "3:0:3:3");
		Project project = start(null, json);
		awaitStatus(project.getDevice(1), ENetworkStatus.OK);
		// Device 1, channel 3; the wait on getState(3) confirms the host command reached the
		// StandinDevice.
		inst.execCommand(new Command(inst, ECommandSource.CLIENT, ECommandType.TURN_ON, 1, 3, null, 0));
		await(() -> device.getState(3));
		inst.execCommand(new Command(inst, ECommandSource.CLIENT, ECommandType.TURN_ON, 3, 2, null, 0));
		lan(3, ECommandType.SWITCH, 1, "");
		assertTrue(((ScenarioBlockerDevice)project.getDevice(3)).getChannelState(1));
		// A reloaded project's blocker reads its states back from the storage.
		ScenarioBlockerDevice blocker = (ScenarioBlockerDevice)install(json).getDevice(3);
		blocker.inquiryRequest(false);
		assertTrue(blocker.getChannelState(1) && blocker.getChannelState(2));
		assertEquals(true, blocker.getDatashot().getMeasures().get(port(2)));
	}

	@Test
	void ordersActOnDeviceAndReportUp() throws Exception
	{
		Device lamp = start(null, project(EControllerType.PC, lamp(1))).getDevice(1);
		awaitStatus(lamp, ENetworkStatus.OK);
		device.handle("ON 0", null);
		// Channel 0 is switched on directly first, so the order of type 5 shows its effect as
		// channel 0 going off.
		order(5, "");
		await(() -> !device.getState(0));
		// An order of type 9 with one UPDATED item sets entry 1 to kitchen; CONF on the
		// StandinDevice shows it, and the order of type 3 below brings back standin.
		inform("{\"ORDERS\":[{\"TYPE_ID\":9,\"SESSION_ID\":1,\"SN\":2,\"DEVICE_ID\":1,\"ITEMS\":[{\"ID\":1,\"NAME\":\"name\",\"VALUE\":\"kitchen\",\"DATA\":null,"
				+ "\"REGEX\":null,\"READ_ONLY\":false,\"UPDATED\":true}]}]}");
		await(() -> device.handle("CONF", null).contains("1=kitchen"));
		order(3, "");
		await(() -> device.handle("CONF", null).contains("1=standin"));
		device.handle("ON 3", null);
		order(4, "");
		await(() -> !device.getState(3));
		// The datashots the reset made are in; INQUIRE then makes a new one.
		Thread.sleep(300);
		Datashot shot = lamp.getDatashot();
		order(1, "");
		// Compared by identity, so only a new Datashot object ends the wait.
		await(() -> shot != lamp.getDatashot());
		// Orders of types 2 and 8 (SN 3 and 4) come from the cloud and type 10 (SN 5) from the
		// host; the wait for four orders in the communicator comes before data is read.
		inform("{\"ORDERS\":[{\"TYPE_ID\":2,\"SESSION_ID\":1,\"SN\":3,\"DEVICE_ID\":1},{\"TYPE_ID\":8,\"SESSION_ID\":1,\"SN\":4,\"DEVICE_ID\":1}]}");
		order(10, ",\"SN\":5");
		await(() -> 4 == inst.getCommunicator().getOrdersCopy().size());
		String data = data();
		// Each assert passes the whole JSON as its failure message to show what did go up.
		assertTrue(data.contains("\"RESULT_ID\":0,\"ITEM\":{\"UID\":\"SD" + device.getPort() + "\""), data);
		assertTrue(data.contains("\"SN\":4,\"LANG_ID\":0,\"DEVICE_ID\":1,\"RESULT_ID\":0,\"ITEMS\":[{\"TYPE_ID\":0,\"ID\":1,\"NAME\":\"name\",\"VALUE\":\"standin\""), data);
		assertTrue(data.contains("\"SN\":5,\"LANG_ID\":0,\"DEVICE_ID\":1,\"RESULT_ID\":0,\"ITEMS\":[{\"TYPE_ID\":0,\"ID\":1,"), data);
	}

	@Test
	void deviceEventMakesNewDatashot() throws Exception
	{
		Device lamp = start(null, project(EControllerType.PC, lamp(1))).getDevice(1);
		awaitStatus(lamp, ENetworkStatus.OK);
		Datashot shot = lamp.getDatashot();
		// An event raised on the device side, with no poll asked for, must bring a new Datashot
		// with channel 3 on.
		device.handle("SWITCH 3", null);
		await(() -> Boolean.TRUE.equals(lamp.getDatashot().getMeasures().get(port(3))));
		assertNotSame(shot, lamp.getDatashot());
	}

	@Test
	void byClientHandsMeasuresToHostHandler() throws Exception
	{
		ConcurrentHashMap<Long, HashMap<Integer, Object>> got = new ConcurrentHashMap<>();
		inst = TestController.start(dir, 0, EControllerType.BY_CLIENT);
		// The handler is set before the project is installed, so device 1's first measures already
		// reach it; pnpEvent returns null.
		inst.setMeHandler(new InformEventHandler()
		{
			@Override
			public void measuresEvent(long _deviceId, HashMap<Integer, Object> _measures)
			{
				got.put(_deviceId, _measures);
			}

			@Override
			public wObject pnpEvent(PnPInfo _pnpInfo)
			{
				return null;
			}
		});
		Device lamp = install(project(EControllerType.BY_CLIENT, "1:256:1:4")).getDevice(1);
		await(() -> null != got.get(1L));
		// A host TURN_ON on channel 2 must come back through measuresEvent as true under key 2 <<
		// 24 | 16.
		inst.execCommand(new Command(inst, ECommandSource.CLIENT, ECommandType.TURN_ON, 1, 2, null, 0));
		await(() -> null != got.get(1L) && Boolean.TRUE.equals(got.get(1L).get(port(2))));
		assertEquals(ENetworkStatus.READY, lamp.getDatashot().getNetworkStatus());
	}

	@Test
	void seventeenthDeviceWithoutLicenceIsLimited() throws Exception
	{
		// Seventeen lamps with IDs 1 to 17; without a licence the first sixteen reach OK.
		String[] lamps = new String[17];
		for(int i = 0; i < lamps.length; i++)
			lamps[i] = lamp(i + 1);
		Project project = start(null, project(EControllerType.PC, lamps));
		for(long id = 1; id <= 16; id++)
			awaitStatus(project.getDevice(id), ENetworkStatus.OK);
		// Device 17 gets LIMIT and no measures at all.
		assertEquals(ENetworkStatus.LIMIT, project.getDevice(17).getDatashot().getNetworkStatus());
		assertTrue(project.getDevice(17).getDatashot().getMeasures().isEmpty());
	}

	@Test
	void deviceWithUnknownLibraryReportsInitFault() throws Exception
	{
		awaitStatus(start(null, project(EControllerType.PC, "1:512:1:3")).getDevice(1), ENetworkStatus.INIT_FAULT);
	}

	/**
	 * The TCP interface as a driver uses it, against a plain peer: in client mode a peer that
	 * closed the connection is a lost connection; in server mode each accepted connection is
	 * closed when its exchange ends, also when nothing is to be read or the read times out.
	 */
	@Test
	void tcpInterfaceReportsClosedPeerAndClosesAcceptedConnections() throws Exception
	{
		inst = TestController.start(dir, 0, null);
		// Backlog 1 on loopback; the peer accepts once and closes at once, so the next communicate
		// meets a closed connection and gives BAD_CONNECTION.
		try(ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			TCP_IP client = new TCP_IP(inst);
			HashMap<Integer, String> params = new HashMap<>();
			params.put(EParamType.IP_ADDR.getId(), "127.0.0.1");
			params.put(EParamType.NET_PORT.getId(), Integer.toString(peer.getLocalPort()));
			client.init(params);
			assertEquals(EProcResult.OK, client.connect(null));
			peer.accept().close();
			assertEquals(EProcResult.BAD_CONNECTION, client.communicate(null, 512, 1000, false).getResult());
			client.disconnect();
		}
		// Only a port and no IP_ADDR: this TCP_IP waits for a connection instead of making one.
		TCP_IP server = new TCP_IP(inst);
		HashMap<Integer, String> params = new HashMap<>();
		params.put(EParamType.NET_PORT.getId(), Integer.toString(TestController.freePort()));
		server.init(params);
		// With 0 expected bytes nothing is read and the result is OK; with 512 the 300 ms read
		// times out as BAD_CONNECTION. In both cases the client reads GET and then end of stream,
		// so the accepted connection was closed.
		for(int expected : new int[] {0, 512})
			try(Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(params.get(EParamType.NET_PORT.getId()))))
			{
				socket.setSoTimeout(10000);
				Packet resp = server.communicate(new Packet("GET\n".getBytes(StandardCharsets.US_ASCII)), expected, 300, false);
				assertEquals(0 == expected ? EProcResult.OK : EProcResult.BAD_CONNECTION, resp.getResult());
				InputStream in = socket.getInputStream();
				assertEquals("GET\n", new String(in.readNBytes(4), StandardCharsets.US_ASCII));
				assertEquals(-1, in.read());
			}
	}

	/**
	 * A broadcast UDP interface gathers the replies of a peer on each exchange, one after another
	 * on the same connection.
	 */
	@Test
	void udpBroadcastGathersRepliesOnEachExchange() throws Exception
	{
		// Skipped where no interface is up, non-loopback and has a broadcast address.
		assumeTrue(NetworkInterface.networkInterfaces().anyMatch(ni -> {
			try { return ni.isUp() && !ni.isLoopback() && ni.getInterfaceAddresses().stream().anyMatch(a -> null != a.getBroadcast()); }
			catch(Exception ex) { return false; }
		}), "no broadcast address");
		inst = TestController.start(dir, 0, null);
		try(DatagramSocket peer = new DatagramSocket(0))
		{
			// Answers each datagram with OK until the socket closes and receive throws, which ends
			// the loop; as a daemon it cannot keep the JVM alive.
			Thread answer = new Thread(() -> {
				try
				{
					while(true)
					{
						DatagramPacket got = new DatagramPacket(new byte[64], 64);
						peer.receive(got);
						peer.send(new DatagramPacket("OK\n".getBytes(StandardCharsets.US_ASCII), 3, got.getSocketAddress()));
					}
				}
				catch(Exception ex) {}
			});
			answer.setDaemon(true);
			answer.start();
			UDP_IP udp = new UDP_IP(inst);
			HashMap<Integer, String> params = new HashMap<>();
			params.put(EParamType.NET_PORT.getId(), Integer.toString(peer.getLocalPort()));
			// BROADCAST 1 makes communicate return a PacketList of the replies; three rounds on
			// one connection check that each exchange gathers again.
			params.put(EParamType.BROADCAST.getId(), "1");
			udp.init(params);
			assertEquals(EProcResult.OK, udp.connect(null));
			for(int i = 0; i < 3; i++)
			{
				Packet resp = udp.communicate(new Packet("PING\n".getBytes(StandardCharsets.US_ASCII)), 512, 1000, false);
				assertTrue(resp instanceof PacketList, i + ": " + resp);
				assertFalse(((PacketList)resp).getPackets().isEmpty(), Integer.toString(i));
				for(Packet reply : ((PacketList)resp).getPackets())
					assertEquals("OK\n", new String(reply.getData(), StandardCharsets.US_ASCII));
			}
			udp.disconnect();
		}
	}

	/**
	 * The datashot a driver's inquiry filled with archive records and events (the stand-in library
	 * reports neither) goes up with each under its own key.
	 */
	@Test
	void archiveMeasuresAndEventsGoUpUnderTheirKeys() throws Exception
	{
		// Built by hand with one archive record at timestamp 11 and one event at 22, so each can
		// be found under its key by its timestamp.
		Datashot shot = new Datashot(null);
		shot.addArchMeasures(new ArchEvent(11, false, Map.of(port(1), true)));
		shot.addEvent(new EventEvent(22, true, Map.of(port(2), false)));
		wObject wDevice = new wObject();
		shot.getWObj(wDevice);
		assertEquals(11L, wDevice.get(wDict.ARCH_MEASURES).getItems().get(0).get(wDict.TIMESTAMP).getLong());
		assertEquals(22L, wDevice.get(wDict.EVENTS).getItems().get(0).get(wDict.TIMESTAMP).getLong());
	}
}

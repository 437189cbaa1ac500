package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static ru.p5277.controller.base.TestController.await;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.orders.EPROrder;
import ru.p5277.controller.base.local.orders.Order;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wObject;
import standin.WJson;
import standin.device.StandinDevice;
import standin.service.StandinDetectService;

/**
 * Project services and service orders with the stand-in service libraries of the sample's Loader
 * index and the sample project (service 1: bridge, service 2: detector naming gateway SG1). The
 * cloud link points at a free loopback port where nothing listens, so what goes up waits in the
 * Communicator and is read through Data as an echo would.
 */
@Timeout(60)
class ServicesTest
{
	/**
	 * The first %d fills SN and the %s the comma-separated loopback ports the scan probes, in the
	 * order given.
	 */
	private static final String SCAN = "{\"TYPE_ID\":13,\"SESSION_ID\":5,\"SN\":%d,\"SERVICE_TYPE_ID\":16777217,\"ACTION\":\"SCAN 127.0.0.1:%s\"}";

	@TempDir
	File dir;
	private c5277Instance inst;
	private final LinkedList<AutoCloseable> closing = new LinkedList<>();

	@BeforeEach
	void start() throws Exception
	{
		TestController.sampleLibs(dir);
		inst = TestController.start(dir, 0, null);
	}

	@AfterEach
	void stop() throws Exception
	{
		inst.shutdown();
		for(AutoCloseable item : closing)
			item.close();
	}

	/**
	 * Installs the sample project (its lamp with the given UID) and waits for its first tick.
	 */
	private Project enable(String _lampUId) throws Exception
	{
		// TIMESTAMP 1 and SERIAL 1 are set over whatever the sample file holds.
		JSONObject json = new JSONObject(Files.readString(new File(TestController.SAMPLE, "project.json").toPath())).put("TIMESTAMP", 1);
		json.getJSONObject("CONTROLLER").put("SERIAL", 1);
		// With a UID, the first device of the first location gets one PARAMS entry (param 1)
		// holding it, in place of the sample's params; null keeps the sample's.
		if(null != _lampUId)
			json.getJSONArray("LOCATIONS").getJSONObject(0).getJSONArray("DEVICES").getJSONObject(0)
					.put("PARAMS", new JSONArray().put(new JSONObject().put("ID", 1).put("PARAM_ID", 1).put("VALUE", _lampUId)));
		Project project = new Project(inst, WJson.toWObject(null, json));
		inst.getConfig().setProject(project);
		// The wait fails after 20 s if the project stays disabled.
		await(() -> !project.isDisabled());
		return project;
	}

	private Order order(wObject _wObj) throws Exception
	{
		Order order = Order.getOrder(inst, _wObj);
		order.exec();
		return order;
	}

	private Order order(String _json) throws Exception
	{
		return order(WJson.parse(null, _json));
	}

	/**
	 * Waits for an order of this type matching _match in what an echo carries (Data.append, then
	 * setInformed as after a delivered echo).
	 */
	private wObject awaitUp(EControllerOrderType _type, Predicate<wObject> _match) throws Exception
	{
		// No bound here: only the class's 60 s timeout ends a wait for an order that never comes
		// up.
		for(;; Thread.sleep(20))
		{
			// Every pass marks what it read as delivered, so an order skipped by one call may be
			// gone for the next.
			wObject body = TestController.up(inst);
			// A body without ORDERS counts as no orders; the loop then sleeps 20 ms and reads
			// again.
			List<wObject> orders = body.contains(wDict.ORDERS) ? body.get(wDict.ORDERS).getItems() : new ArrayList<>();
			for(wObject order : orders)
				if(_type.getId() == order.get(wDict.TYPE_ID).getInteger() && _match.test(order))
					return order;
		}
	}

	@Test
	void serviceDetectorInterfaceReachesHandlerUntilDisabled() throws Exception
	{
		Project project = enable(null);
		// Service 2 of the sample project is the detector; the cast fails if its library loads
		// anything else.
		StandinDetectService detect = (StandinDetectService)project.getServices().get(2L).getInstance();
		BooleanSupplier udpFound = () -> detect.getInterfaces().stream().anyMatch(iface -> EInterfaceType.UDP_IP == iface.getType());
		// The stand-in keeps the interface before found() returns; the interrogator comes after.
		await(() -> udpFound.getAsBoolean() && null != project.getController().getInterrogatorByGatewayUId("SG1"));
		project.disable();
		// Disabling the project must take the detector's UDP interface away at once, with no wait.
		assertFalse(udpFound.getAsBoolean());
	}

	@Test
	void bridgeCarriesBytesBothWays() throws Exception
	{
		enable(null);
		// Port 0 takes any free loopback port; a backlog of 1 holds the single bridge connection.
		ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closing.add(echo);
		// Serves one connection only: everything read is written back until the peer closes.
		// Errors such as the socket closing at teardown are dropped.
		new Thread(() -> {
			try(Socket socket = echo.accept())
			{
				socket.getInputStream().transferTo(socket.getOutputStream());
			}
			catch(Exception ex) {}
		}).start();
		// Shared tail of the activate (18), data (20) and deactivate (19) orders, so all three
		// name the same service and echo port.
		String link = "\"SESSION_ID\":5,\"SERVICE_ID\":1,\"PORT\":" + echo.getLocalPort() + "}";
		order("{\"TYPE_ID\":18," + link);
		// The data packet is sent only after the activation came up, so it goes through an open
		// link.
		awaitUp(EControllerOrderType.BRIDGE_LINK_ACTIVATED, order -> true);
		wObject packet = WJson.parse(null, "{\"TYPE_ID\":20,\"SN\":1," + link);
		packet.add(new wBytes(wDict.DATA, "ping".getBytes()));
		order(packet);
		assertEquals("ping", new String(awaitUp(EControllerOrderType.BRIDGE_DATAPACKET, order -> true).get(wDict.DATA).getBytes()));
		order("{\"TYPE_ID\":19," + link);
		assertEquals(echo.getLocalPort(), awaitUp(EControllerOrderType.BRIDGE_LINK_DEACTIVATED, order -> true).get(wDict.PORT).getInteger());
	}

	@Test
	void serviceExecReportsEveryFivePercentAndResultOneAtATime() throws Exception
	{
		enable(null);
		// Free but unlistened: a probe there is refused at once and the progress moves on.
		int closed = TestController.freePort();
		// Listens but never accepts, so the probe on it lasts until its timeout.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closing.add(silent);
		// 50 ports: 2 % after the first, 4 % after the second (less than 5 % more: not reported),
		// then the silent port holds the scan for the probe's timeout.
		EPROrder first = (EPROrder)order(String.format(SCAN, 1, closed + "," + closed + "," + silent.getLocalPort() + ("," + closed).repeat(47)));
		await(() -> null != first.getProgress());
		// The pause would let a wrongly reported 4 % show; the value must still be 2.
		Thread.sleep(100);
		assertEquals(2, first.getProgress().intValue());
		// Sent while scan 1 still waits on the silent port.
		order(String.format(SCAN, 2, closed));
		// Scan 2 is answered BUSY with progress 100 instead of being queued; scan 1 then ends OK,
		// also at 100.
		assertEquals(100, awaitUp(EControllerOrderType.SERVICE_EXEC, order -> 2 == order.get(wDict.SN).getInteger()
				&& EProcResult.BUSY.getId() == order.get(wDict.RESULT_ID).getInteger()).get(wDict.PROGRESS).getInteger());
		assertEquals(100, awaitUp(EControllerOrderType.SERVICE_EXEC, order -> 1 == order.get(wDict.SN).getInteger()
				&& EProcResult.OK.getId() == order.get(wDict.RESULT_ID).getInteger()).get(wDict.PROGRESS).getInteger());
	}

	@Test
	void pnpAttachReportsOnlyDevicesTheProjectLacks() throws Exception
	{
		StandinDevice known = new StandinDevice(0, 1);
		StandinDevice fresh = new StandinDevice(0, 1);
		closing.add(known::stop);
		closing.add(fresh::stop);
		// The lamp's UID is SD plus the known device's port, the same form the PNP items carry.
		enable("SD" + known.getPort());
		order(String.format(SCAN, 1, known.getPort() + "," + fresh.getPort()));
		List<wObject> items = awaitUp(EControllerOrderType.PNP_DEVICES_ADD, order -> true).get(wDict.ITEMS).getItems();
		// The scan reaches both devices, yet the PNP list holds only the one the project lacks.
		assertEquals(List.of("SD" + fresh.getPort()), items.stream().map(item -> item.get(wDict.UID).getString()).toList());
	}
}

package ru.p5277.controller.base.local.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import c5277_interfaces.enums.EProcResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import ru.p5277.common.FSUtils;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.TestController;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EScenarioGroupState;
import ru.pp.w5277c.wprot.wObject;
import standin.WJson;
import standin.cloud.CloudServer;
import standin.device.StandinDevice;

/**
 * The orders that download from or pass through the cloud, each through Order.getOrder on a
 * controller logged in to the cloud stand-in (free loopback port) that serves the sample project
 * and scenarios, the sample's lamp being the stand-in device on a free port.
 */
@Timeout(60)
class CloudOrdersTest
{
	@TempDir
	File dir;
	private StandinDevice device;
	private CloudServer cloud;
	private c5277Instance inst;
	/** Orders that came up in echoes. */
	private final List<wObject> up = new CopyOnWriteArrayList<>();

	@BeforeEach
	void start() throws Exception
	{
		device = new StandinDevice(0, 2);
		File served = new File(dir, "cloud");
		served.mkdirs();
		Files.writeString(new File(served, "project.json").toPath(), Files.readString(new File(TestController.SAMPLE, "project.json").toPath()).replace("15300", "" + device.getPort()));
		Files.copy(new File(TestController.SAMPLE, "scenarios.json").toPath(), new File(served, "scenarios.json").toPath());
		TestController.sampleLibs(dir);
		cloud = new CloudServer(0, served);
		// The callback can add items while the test thread streams the list; CopyOnWriteArrayList
		// lets both happen without a ConcurrentModificationException.
		cloud.onEcho(_body -> { if(_body.contains(wDict.ORDERS)) up.addAll(_body.get(wDict.ORDERS).getItems()); });
		cloud.start();
		inst = TestController.start(dir, cloud.getPort(), null);
		Config config = inst.getConfig();
		// Tests start only once the downloaded project is enabled and at least one scenario group
		// is STARTED, so orders meet a fully applied configuration.
		await(() -> null != config.getProject() && !config.getProject().isDisabled() && config.getScenariosBlock().getScenarioGroups().values().stream().anyMatch(_g -> EScenarioGroupState.STARTED == _g.getState()));
	}

	@AfterEach
	void stop()
	{
		inst.shutdown();
		cloud.stop();
		device.stop();
	}

	private void await(BooleanSupplier _condition) throws Exception
	{
		// Passing the instance makes the communicator run a pass every second, so echoes reach the
		// cloud without waiting for the heartbeat.
		TestController.await(inst, _condition);
	}

	private void exec(String _json) throws Exception
	{
		Order.getOrder(inst, WJson.parse(null, _json)).exec();
	}

	/**
	 * The first order of this type that came up and matches.
	 */
	private wObject awaitUp(int _typeId, Predicate<wObject> _match) throws Exception
	{
		Predicate<wObject> match = _o -> _typeId == _o.get(wDict.TYPE_ID).getInteger() && _match.test(_o);
		await(() -> up.stream().anyMatch(match));
		// The list keeps every order ever echoed, so callers narrow the match, for example by SN,
		// to avoid picking up an earlier reply.
		return up.stream().filter(match).findFirst().get();
	}

	/**
	 * The final result of the order with this serial number, as it came up.
	 */
	private EProcResult result(int _typeId, int _sn) throws Exception
	{
		// Interim IN_ORDER reports are skipped; for SN 1 a BUSY/IN_ORDER progress line is ignored
		// and the later final result is returned.
		return EProcResult.fromInt(awaitUp(_typeId, _o -> _sn == _o.get(wDict.SN).getInteger() && EProcResult.IN_ORDER.getId() != _o.get(wDict.RESULT_ID).getInteger())
				.get(wDict.RESULT_ID).getInteger());
	}

	@Test
	void fwUpdateChecksCrcAndDeviceReportsNewVersion() throws Exception
	{
		byte[] image = "2.0 stand-in firmware".getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(image);
		String order = "{\"TYPE_ID\":6,\"SN\":%d,\"DEVICE_ID\":1,\"ID\":" + cloud.offer(image) + ",\"LENGTH\":" + image.length + ",\"CRC\":\"0x%08X\"}";
		// XOR with 1 flips the lowest bit, so the announced CRC is wrong by one bit; %08X writes
		// it as eight hex digits.
		exec(String.format(order, 1, crc.getValue() ^ 1));
		assertEquals(EProcResult.INVALID_DATA, result(6, 1));
		exec(String.format(order, 2, crc.getValue()));
		assertEquals(EProcResult.OK, result(6, 2));
		// Once the update is accepted, the device's info reply is expected to show firmware
		// version 2.0.
		exec("{\"TYPE_ID\":2,\"SESSION_ID\":1,\"SN\":3,\"DEVICE_ID\":1}");
		assertEquals("2.0", awaitUp(2, _o -> 3 == _o.get(wDict.SN).getInteger()).get(wDict.ITEM).get(wDict.FW_VERSION).getString());
	}

	@Test
	void fwDownloadBrokenOffGivesTimeout() throws Exception
	{
		// The cloud has 3000 bytes of the 8000 the order announces: the download stops at ABSENT.
		exec("{\"TYPE_ID\":6,\"SN\":1,\"DEVICE_ID\":1,\"ID\":" + cloud.offer(new byte[3000]) + ",\"LENGTH\":8000,\"CRC\":\"0x00000000\"}");
		assertEquals(EProcResult.TIMEOUT, result(6, 1));
	}

	@Test
	void serviceExecThrowingInLibraryGivesFaultAndFreesNextExec() throws Exception
	{
		// The scan library throws on a null ACTION.
		exec("{\"TYPE_ID\":13,\"SESSION_ID\":1,\"SN\":1,\"SERVICE_TYPE_ID\":16777217,\"ACTION\":null}");
		// After the library throws, the next exec on the same service type must still run, proving
		// the failed one released its slot.
		assertEquals(EProcResult.FAULT, result(13, 1));
		exec("{\"TYPE_ID\":13,\"SESSION_ID\":1,\"SN\":2,\"SERVICE_TYPE_ID\":16777217,\"ACTION\":\"SCAN\"}");
		assertEquals(EProcResult.INVALID_DATA, result(13, 2));
	}

	@Test
	void versionUpdateExtractsAndExitsForUpdate() throws Exception
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try(ZipOutputStream out = new ZipOutputStream(zip))
		{
			out.putNextEntry(new ZipEntry("bin/run.sh"));
			out.write("exit 0\n".getBytes(StandardCharsets.US_ASCII));
		}
		// The order's downloader works in the working folder: last_ver.dat, then last_ver.dir.
		File extracted = new File("last_ver.dir/bin/run.sh");
		try
		{
			// LENGTH is the archive's full size, so the download completes and the archive is
			// extracted.
			exec("{\"TYPE_ID\":7,\"ID\":" + cloud.offer(zip.toByteArray()) + ",\"LENGTH\":" + zip.size() + "}");
			await(() -> null != inst.getExitStatus());
			assertEquals(c5277Instance.EXIT_STATUS_UPDATE, inst.getExitStatus());
			// The extracted script must have its executable flag set.
			assertTrue(extracted.canExecute());
		}
		finally
		{
			// These paths sit in the working folder rather than the temp folder, so they are
			// removed here even when an assertion fails.
			new File("last_ver.dat").delete();
			FSUtils.deleteDirectory(new File("last_ver.dir"));
		}
	}

	@Test
	void serverBridgeSendsPollUpAndReplyMakesDatashot() throws Exception
	{
		assertEquals("GET\n", awaitUp(23, _o -> 3 == _o.get(wDict.DEVICE_ID).getInteger()).get(wDict.DATA).getString());
		exec("{\"TYPE_ID\":23,\"DEVICE_ID\":3,\"DATA\":\"EV 1,7 0,0\"}");
		// The bridged reply is expected to be parsed into device 3's datashot, checked through
		// measures 20 and 16.
		await(() -> Integer.valueOf(7).equals(inst.getConfig().getProject().getDevice(3).getDatashot().getMeasures().get(20)));
		assertEquals(true, inst.getConfig().getProject().getDevice(3).getDatashot().getMeasures().get(16));
	}

	@Test
	void externalScenarioExecRunsScenarioThatReportsUp() throws Exception
	{
		exec("{\"TYPE_ID\":12,\"SCENARIO_ID\":3}");
		// Scenario 3 of the sample scenarios reports up with an order of type 12 carrying its own
		// id.
		assertEquals(3L, awaitUp(12, _o -> true).get(wDict.SCENARIO_ID).getLong());
	}
}

package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.enums.EProtocolType;

import java.io.File;
import java.io.FileInputStream;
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
import ru.pp.w5277c.wprot.links.IOSWLink;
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
	private static final File SAMPLE = new File("stubs/standin/cloud/sample");

	@TempDir
	File dir;
	private CloudServer cloud;
	private c5277Instance inst;
	private Config config;

	@BeforeEach
	void start() throws Exception
	{
		cloud = new CloudServer(0, SAMPLE);
		cloud.start();
		inst = new c5277Instance(new ConsoleLog(), "test controller", new FileStorage(new File(dir, "storage")));
		config = new Config(inst, new File(dir, "c5277.cfg"));
		inst.start(0, cloud.getPort(), config, new Loader(new File(dir, "libs")), null, null, EProtocolType.TCP);
	}

	@AfterEach
	void stop()
	{
		inst.shutdown();
		cloud.stop();
	}

	/**
	 * Waits for the condition; a communicator pass is forced each second instead of waiting for
	 * the heartbeat.
	 */
	private void await(BooleanSupplier _condition) throws Exception
	{
		for(int i = 0; !_condition.getAsBoolean(); i++)
		{
			if(0 == i % 10) inst.getCommunicator().force();
			Thread.sleep(100);
		}
	}

	private Long session()
	{
		Session session = inst.getCommunicator().getSession();
		return null == session ? null : session.getId();
	}

	private long savedProjectTimestamp()
	{
		try(FileInputStream in = new FileInputStream(new File(dir, "c5277.cfg")))
		{
			return wObject.parse(new IOSWLink(in, null)).get(wDict.PROJECT).get(wDict.TIMESTAMP).getLong();
		}
		catch(Exception ex)
		{
			return 0;
		}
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
		long timestamp = new File(SAMPLE, "project.json").lastModified();
		await(() -> null != config.getProject() && !config.getProject().isDisabled() && timestamp == savedProjectTimestamp());
		assertEquals(timestamp, config.getProject().getTimestamp());
		assertEquals("Lamp", config.getProject().getDevice(1).getName());
	}

	@Test
	void informedCommandReachesDeviceQueue() throws Exception
	{
		await(() -> null != config.getProject());
		List<wPacket> replies = cloud.inform(WJson.parse(wDict.BODY, "{\"LOCATIONS\":[{\"DEVICES\":[{\"ID\":1,\"COMMANDS\":"
				+ "[{\"ID\":7,\"TYPE_ID\":1,\"DEVICE_ID\":1,\"NUM\":0,\"PARAM\":\"\",\"TIMESTAMP\":1}]}]}]}"));
		assertEquals(EProtocolCode.OK.getId(), replies.get(0).getCode());
		assertEquals(7L, config.getProject().getDevice(1).getCommandsContainer().getCommandsCopy().getFirst().getId());
	}

	@Test
	void localProjectReadIsAnsweredInEcho() throws Exception
	{
		List<wObject> orders = new CopyOnWriteArrayList<>();
		cloud.onEcho(_body -> { if(_body.contains(wDict.ORDERS)) _body.get(wDict.ORDERS).getItems().stream().filter(_o -> 14 == _o.get(wDict.TYPE_ID).getInteger()).forEach(orders::add); });
		await(() -> null != config.getProject());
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
		Long old = session();
		cloud.closeSessions();
		await(() -> null != session() && !old.equals(session()));
		assertEquals(config.getSerial(), cloud.getSerial(session()));
	}
}

package ru.p5277.controller.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import c5277_interfaces.enums.EProtocolType;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EControllerType;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.wObject;

/**
 * Test setup shared by the test classes: a started c5277Instance (site 0) on a temporary data
 * folder, the sample's Loader index, bounded waits, and what Data would send up.
 */
public final class TestController
{
	/** The cloud stand-in's sample: project, scenarios block and Loader index. */
	public static final File SAMPLE = new File("stubs/standin/cloud/sample");

	private TestController()
	{
	}

	/**
	 * A free loopback port where nothing listens.
	 */
	public static int freePort() throws Exception
	{
		// Port 0 asks for any free port. The socket closes on return, so nothing listens there
		// until something else binds it.
		try(ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * Starts a controller on the data folder (storage, c5277.cfg, libs) with its cloud link on
	 * _cloudPort, or on a free port where nothing listens when _cloudPort is 0.
	 */
	public static c5277Instance start(File _dir, int _cloudPort, EControllerType _allowed) throws Exception
	{
		c5277Instance inst = new c5277Instance(new ConsoleLog(), "test controller", new FileStorage(new File(_dir, "storage")));
		// Site 0. A _cloudPort of 0 becomes a fresh free port, so the cloud link never connects.
		inst.start(0, 0 == _cloudPort ? freePort() : _cloudPort, new Config(inst, new File(_dir, "c5277.cfg")), new Loader(new File(_dir, "libs")), _allowed, null, EProtocolType.TCP);
		return inst;
	}

	/**
	 * Puts the sample's Loader index (the stand-in device and service libraries) into the data
	 * folder.
	 */
	public static void sampleLibs(File _dir) throws Exception
	{
		new File(_dir, "libs").mkdirs();
		// Files.copy without options throws if the index already exists, so call it once per data
		// folder.
		Files.copy(new File(SAMPLE, "libs/" + Loader.INDEX).toPath(), new File(_dir, "libs/" + Loader.INDEX).toPath());
	}

	public static void await(BooleanSupplier _condition) throws InterruptedException
	{
		await(null, _condition);
	}

	/**
	 * Waits at most 20 s for the condition; with an instance given, its communicator makes a pass
	 * each second instead of waiting for the heartbeat.
	 */
	public static void await(c5277Instance _inst, BooleanSupplier _condition) throws InterruptedException
	{
		// 400 passes of 50 ms give the 20 s limit. The condition is checked before any sleep, so
		// one already true returns at once.
		for(int i = 0; !_condition.getAsBoolean(); i++)
		{
			assertTrue(i < 400, "not within 20 s");
			// At i = 0, 20, 40 and so on: one forced pass every 20 × 50 ms = 1 s, the first before
			// any sleep.
			if(null != _inst && 0 == i % 20) _inst.getCommunicator().force();
			Thread.sleep(50);
		}
	}

	/**
	 * What one echo carries up (Data.append), then marked as delivered as after a good echo.
	 */
	public static wObject up(c5277Instance _inst) throws Exception
	{
		wObject body = new wObject(wDict.BODY);
		Data data = new Data(_inst);
		data.append(body);
		data.setInformed();
		return body;
	}

	/**
	 * The project timestamp saved in the data folder's c5277.cfg, 0 while none can be read.
	 */
	public static long savedProjectTimestamp(File _dir)
	{
		try(FileInputStream in = new FileInputStream(new File(_dir, "c5277.cfg")))
		{
			// Any exception on the way, from a missing file to a failed read, gives 0.
			return wObject.parse(new IOSWLink(in, null)).get(wDict.PROJECT).get(wDict.TIMESTAMP).getLong();
		}
		catch(Exception ex)
		{
			return 0;
		}
	}
}

package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProtocolType;

import java.io.File;

/**
 * Launcher: Main <site id> <data folder> [watchdog file]. The data folder holds the config file
 * (c5277.cfg), the libraries (libs/, see Loader) and the device storage (storage/). Site id 0 is
 * the cloud server on localhost. Stops on SIGINT/SIGTERM and exits with the instance's exit
 * status.
 */
public class Main
{
	public static void main(String[] _args) throws Exception
	{
		if(2 > _args.length)
		{
			System.err.println("usage: Main <site id> <data folder> [watchdog file]");
			System.exit(1);
		}
		File folder = new File(_args[1]);
		folder.mkdirs();
		ConsoleLog log = new ConsoleLog();
		c5277Instance inst = new c5277Instance(log, "c5277 controller", new FileStorage(new File(folder, "storage")));
		if(2 < _args.length) inst.watchdogEnable(_args[2]);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// Shuts down only while no exit status is set, so an exit that already carries a
			// status is not shut down twice.
			if(null == inst.getExitStatus()) inst.shutdown();
			try
			{
				// Waits for finish(), so the log is flushed before the halt.
				log.await();
			}
			catch(InterruptedException ex) {}
			// Ends with the instance's status rather than the signal's.
			Runtime.getRuntime().halt(inst.getExitStatus());
		}));
		try
		{
			// A non-numeric site id throws here, and it ends like any other start failure, with
			// status 1.
			inst.start(Integer.parseInt(_args[0]), c5277Instance.SERVER_PORT, new Config(inst, new File(folder, "c5277.cfg")), new Loader(new File(folder, "libs")), null, null, EProtocolType.TCP);
		}
		catch(Exception ex)
		{
			inst.log(ELogType.ERR, ex);
			inst.shutdown(1);
		}
		log.await();
		// System.exit runs the hook. With the status already set, the hook skips shutdown, passes
		// await() at once and halts with the same status.
		System.exit(inst.getExitStatus());
	}
}

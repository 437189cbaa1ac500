/*
 * Keeps each device variable as a UTF-8 text file named after the variable inside this storage's
 * folder; fork gives a storage rooted at a subfolder named by the id, so forks nest as folder
 * paths.
 */
package ru.p5277.controller.base;

import c5277_interfaces.DeviceStorage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Device storage of the launcher: one file per variable in a folder, one subfolder per fork.
 */
public class FileStorage implements DeviceStorage
{
	private final File folder;

	public FileStorage(File _folder)
	{
		folder = _folder;
	}

	@Override
	public DeviceStorage fork(String _id)
	{
		return new FileStorage(new File(folder, _id));
	}

	@Override
	public void writeVar(String _name, String _value) throws Exception
	{
		// Neither the folder nor a fork's subfolder is created before the first write.
		folder.mkdirs();
		Files.write(new File(folder, _name).toPath(), _value.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String readVar(String _name) throws Exception
	{
		File file = new File(folder, _name);
		// A variable never written reads as null instead of failing.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}
}

package ru.p5277.controller.base;

import c5277_interfaces.DeviceStorage;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.instances.Instance;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.Properties;

import ru.p5277.common.EContentType;

/**
 * Finds the libraries in a folder: the index file INDEX there maps "<content type>.<hex id>" (id
 * = vendor << 16 | device) to a class name, e.g. "DEVICE_LIBRARY.10002=some.Driver"; classes are
 * looked up on the class path and in the jars of the folder.
 */
public class Loader
{
	public static final String INDEX = "index.properties";

	private final File folder;
	private URLClassLoader classLoader = null;

	public Loader(File _folder)
	{
		folder = _folder;
		folder.mkdirs();
	}

	/**
	 * A new instance of the library for this content type and id, built with its (LogHandler,
	 * long timeDelta) constructor; null when there is none or it fails.
	 */
	public Instance createInstance(EContentType _type, long _id, DeviceStorage _storage, c5277Instance _inst)
	{
		try
		{
			// The index is read again on every call, so edits to it take effect without a restart.
			Properties index = new Properties();
			File indexFile = new File(folder, INDEX);
			if(indexFile.exists())
			{
				try(InputStream in = new FileInputStream(indexFile))
				{
					index.load(in);
				}
			}
			// Example: DEVICE_LIBRARY with id 0x10002 gives the key "DEVICE_LIBRARY.10002".
			// toHexString writes lower case with no leading zeros.
			String className = index.getProperty(_type.name() + "." + Long.toHexString(_id));
			if(null == className) return null;
			// Any failure, including a missing class or constructor, is caught below, logged, and
			// gives null.
			return (Instance)Class.forName(className, true, classLoader()).getDeclaredConstructor(LogHandler.class, long.class).newInstance(_inst.getLog(), _inst.getTimeDelta());
		}
		catch(Exception ex)
		{
			_inst.log(ELogType.ERR, toString(), ex);
			return null;
		}
	}

	/**
	 * The class of this name, or null when there is none.
	 */
	public Class<?> getClass(EContentType _type, String _name) throws Exception
	{
		try
		{
			return Class.forName(_name, true, classLoader());
		}
		catch(ClassNotFoundException ex)
		{
			// Only a missing class gives null. Other failures propagate to the caller.
			return null;
		}
	}

	/**
	 * Saves a downloaded library file into the folder; its classes are found from then on.
	 */
	public synchronized void putClass(EContentType _type, String _filename, byte[] _data) throws Exception
	{
		// Directory parts of _filename are dropped, and only its last name element is used.
		Files.write(new File(folder, new File(_filename).getName()).toPath(), _data);
		// The next lookup then builds a loader that includes the new jar. Classes already loaded
		// by the old loader keep their definitions.
		classLoader = null;
	}

	private synchronized ClassLoader classLoader() throws Exception
	{
		if(null == classLoader)
		{
			LinkedList<URL> urls = new LinkedList<>();
			File[] files = folder.listFiles();
			if(null != files)
			{
				for(File file : files)
				{
					if(file.getName().endsWith(".jar")) urls.add(file.toURI().toURL());
				}
			}
			// Built lazily from the jars present at that moment. With Loader's class loader as
			// parent, the class path is searched first.
			classLoader = new URLClassLoader(urls.toArray(new URL[0]), Loader.class.getClassLoader());
		}
		return classLoader;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}
}

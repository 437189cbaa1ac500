package ru.p5277.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File system helpers for installing a downloaded version.
 */
public final class FSUtils
{
	private FSUtils()
	{
	}

	/**
	 * Deletes the folder with its content; a missing folder is left as it is.
	 */
	public static void deleteDirectory(File _dir) throws IOException
	{
		if(!_dir.exists()) return;
		try(Stream<Path> paths = Files.walk(_dir.toPath()))
		{
			// Reverse order puts every path after its children, so each folder is already empty
			// when it is deleted.
			for(Path path : (Iterable<Path>)paths.sorted(Comparator.reverseOrder())::iterator) Files.delete(path);
		}
	}

	/**
	 * Unpacks the archive into the folder; entries pointing outside it are refused.
	 */
	public static void extractZip(File _zip, File _dir) throws IOException
	{
		Path root = _dir.toPath().toAbsolutePath().normalize();
		try(ZipFile zip = new ZipFile(_zip))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while(entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				// The path is normalized before the prefix test, so an entry like "../x" resolves
				// outside root and is refused instead of written.
				Path target = root.resolve(entry.getName()).normalize();
				if(!target.startsWith(root)) throw new IOException("bad zip entry: " + entry.getName());
				if(entry.isDirectory())
				{
					Files.createDirectories(target);
					continue;
				}
				// Archives may list files without their folder entries, so each file creates its
				// own parents.
				Files.createDirectories(target.getParent());
				try(InputStream in = zip.getInputStream(entry))
				{
					// An existing file of the same name is overwritten.
					Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * Makes every *.sh file under the folder executable.
	 */
	public static void setExecutableForShFiles(File _dir) throws IOException
	{
		try(Stream<Path> paths = Files.walk(_dir.toPath()))
		{
			for(Path path : (Iterable<Path>)paths::iterator)
			{
				// Passing false for ownerOnly grants execute to every user, not only the owner.
				if(path.toString().endsWith(".sh")) path.toFile().setExecutable(true, false);
			}
		}
	}
}

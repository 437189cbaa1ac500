package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.orders.LocalProjectOrder;
import ru.p5277.controller.base.local.orders.LocalSCBOrder;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

/**
 * Persistent state of the controller, kept in one file in the wire format: serial and key, an
 * optional site id and extrascan switch, the project, the scenarios block and the licence the
 * cloud sent for a project timestamp.
 */
public class Config
{
	private final c5277Instance rootInst;
	private final File file;

	/**
	 * Written under the lock but read without it by the getters, hence volatile.
	 */
	private volatile Long serial = null;
	private volatile String key = null;
	/**
	 * Stays -1 until a REALM_ID is loaded. It is written as -1 too.
	 */
	private int siteId = -1;
	private boolean extrascan = false;
	private volatile Project project = null;
	private volatile ScenariosBlock scenariosBlock;
	/**
	 * Licence sent by the cloud, and the project timestamp it belongs to.
	 */
	private volatile byte[] license = null;
	private volatile long licenseTimestamp = 0;
	private LocalProjectOrder lpo = null;
	private LocalSCBOrder lso = null;

	public Config(c5277Instance _rootInst, File _file) throws Exception
	{
		rootInst = _rootInst;
		file = _file;
		// An empty block from the start, so setScenarios and save never see null before load().
		scenariosBlock = new ScenariosBlock(_rootInst, new wObject(wDict.SCB));
	}

	/**
	 * Restores the saved state; a loaded project is enabled and loaded scenarios go to the
	 * dispatcher. Without a file an empty one is written.
	 */
	public synchronized void load() throws Exception
	{
		if(!file.exists())
		{
			// A first start writes the empty state, so the file exists from then on.
			save();
			return;
		}
		wObject wConfig;
		try(FileInputStream in = new FileInputStream(file))
		{
			wConfig = wObject.parse(new IOSWLink(in, null));
		}
		if(wConfig.contains(wDict.SERIAL)) serial = wConfig.get(wDict.SERIAL).getLong();
		if(wConfig.contains(wDict.KEY)) key = wConfig.get(wDict.KEY).getString();
		if(wConfig.contains(wDict.REALM_ID)) siteId = wConfig.get(wDict.REALM_ID).getInteger();
		if(wConfig.contains(wDict.EXTRASCAN)) extrascan = wConfig.get(wDict.EXTRASCAN).getBoolean();
		if(wConfig.contains(wDict.LICENSE))
		{
			license = wConfig.get(wDict.LICENSE).getBytes();
			// TIMESTAMP is read only together with LICENSE. save() always writes the two as a
			// pair.
			licenseTimestamp = wConfig.get(wDict.TIMESTAMP).getLong();
		}
		if(wConfig.contains(wDict.PROJECT)) setProject(new Project(rootInst, wConfig.get(wDict.PROJECT)));
		if(wConfig.contains(wDict.SCB)) setScenarios(new ScenariosBlock(rootInst, wConfig.get(wDict.SCB)));
		rootInst.log(ELogType.INF, toString(), "loaded, serial:" + serial + ", project:" + project + ", " + scenariosBlock);
	}

	/**
	 * Writes the whole state to a temporary file, then moves it over the old one.
	 */
	public synchronized void save() throws Exception
	{
		wObject wConfig = new wObject();
		if(null != serial) wConfig.add(new wNumber(wDict.SERIAL, serial));
		if(null != key) wConfig.add(new wString(wDict.KEY, key));
		// Site id and extrascan are always written, including -1 and false.
		wConfig.add(new wNumber(wDict.REALM_ID, siteId));
		wConfig.add(new wNumber(wDict.EXTRASCAN, extrascan));
		if(null != license)
		{
			wConfig.add(new wBytes(wDict.LICENSE, license));
			wConfig.add(new wNumber(wDict.TIMESTAMP, licenseTimestamp));
		}
		if(null != project) wConfig.add(project.getWObjs(true, true));
		wConfig.add(scenariosBlock.getWObjs());
		// The state goes to a .tmp file first and is then moved over the old file, so an
		// interrupted write leaves the previous file untouched.
		File tmp = new File(file.getPath() + ".tmp");
		try(FileOutputStream out = new FileOutputStream(tmp))
		{
			wConfig.write(new IOSWLink(null, out));
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public int getSiteId()
	{
		return siteId;
	}

	public boolean getExtrascanMode()
	{
		return extrascan;
	}

	public Long getSerial()
	{
		return serial;
	}

	public String getKey()
	{
		return key;
	}

	/**
	 * SHA-256 of the key's UTF-8 bytes, or null without a key.
	 */
	public byte[] getHash() throws Exception
	{
		// Copied to a local so that a concurrent registrate cannot change the key between the null
		// test and the digest.
		String key_ = key;
		return null == key_ ? null : MessageDigest.getInstance("SHA-256").digest(key_.getBytes(StandardCharsets.UTF_8));
	}

	public synchronized void registrate(long _serial, String _key) throws Exception
	{
		serial = _serial;
		key = _key;
		save();
	}

	public Project getProject()
	{
		return project;
	}

	/**
	 * Installs the project in place of the running one (which is disabled) and enables it.
	 */
	public synchronized void setProject(Project _project) throws Exception
	{
		// Refused before the old project is touched, so a rejected project leaves the running one
		// enabled.
		if(null == _project.getController()) throw new Exception("project without controller refused");
		Project old = project;
		if(null != old)
		{
			// equals only chooses the log text. The old project is disabled either way.
			rootInst.log(ELogType.INF, toString(), _project.equals(old) ? "project unchanged" : "project changed");
			old.disable();
		}
		// The old project is disabled before the new one is enabled, so the two are never enabled
		// at once.
		project = _project;
		_project.enable();
	}

	public ScenariosBlock getScenariosBlock()
	{
		return scenariosBlock;
	}

	/**
	 * Brings the enabled actual scenarios block to the given one, handing changed groups to the
	 * dispatcher. A disabled one (its groups stopped) is replaced by the given one, whose groups
	 * all start.
	 */
	public synchronized void setScenarios(ScenariosBlock _scenariosBlock) throws Exception
	{
		if(!scenariosBlock.isDisabled())
		{
			// The field keeps the same block object. Only its content is brought to the given one.
			_scenariosBlock.apply(scenariosBlock);
			return;
		}
		// Applied against a new empty block, so every group of the given block counts as new.
		_scenariosBlock.apply(new ScenariosBlock(rootInst));
		scenariosBlock = _scenariosBlock;
	}

	/**
	 * Disables and drops the project and the scenarios, then saves.
	 */
	public synchronized void reset() throws Exception
	{
		if(null != project) project.disable();
		project = null;
		// Bringing the held block to an empty one stops its groups. The field keeps the same
		// object.
		new ScenariosBlock(rootInst).apply(scenariosBlock);
		save();
	}

	public synchronized void pushLpo(LocalProjectOrder _lpo)
	{
		// Only the last pushed order is kept. A newer push replaces one not yet taken.
		lpo = _lpo;
	}

	public synchronized LocalProjectOrder poolLpo()
	{
		// The order is handed out once. The slot is cleared, so the next call gives null until
		// another push.
		LocalProjectOrder result = lpo;
		lpo = null;
		return result;
	}

	public synchronized void pushLso(LocalSCBOrder _lso)
	{
		lso = _lso;
	}

	public synchronized LocalSCBOrder poolLso()
	{
		LocalSCBOrder result = lso;
		lso = null;
		return result;
	}

	/**
	 * Drops the locally modified project whose timestamp is -_timestamp, so the server copy is
	 * downloaded again.
	 */
	public synchronized boolean projectReset(long _timestamp)
	{
		// Only a locally modified project has a negative timestamp. Example: project timestamp -5
		// matches _timestamp 5, while 0 or above always gives false and changes nothing.
		if(null == project || 0 <= project.getTimestamp() || -project.getTimestamp() != _timestamp) return false;
		project.disable();
		project = null;
		// True only if the new state was also saved.
		return saved();
	}

	/**
	 * Drops the locally modified scenarios whose timestamp is -_timestamp, so the server copy is
	 * downloaded again.
	 */
	public synchronized boolean scbReset(long _timestamp)
	{
		if(0 <= scenariosBlock.getTimestamp() || -scenariosBlock.getTimestamp() != _timestamp) return false;
		try
		{
			// Brings the held block to an empty one, which stops all its groups.
			new ScenariosBlock(rootInst).apply(scenariosBlock);
		}
		catch(Exception ex)
		{
			rootInst.log(ELogType.ERR, toString(), ex);
			return false;
		}
		return saved();
	}

	/**
	 * True ("no licence", devices past the limit are limited) unless the cloud sent a licence for
	 * the running project's timestamp.
	 */
	public boolean getLimit()
	{
		// Read once so that the null test and the timestamp test see the same project.
		Project project_ = project;
		// Example: licence held for 5 and project timestamp 5 gives false. After a local change to
		// -7 it gives true, unless updateLicense carried the licence to -7.
		return null == license || null == project_ || project_.getTimestamp() != licenseTimestamp;
	}

	/**
	 * Holds the licence the cloud sent for the project with this timestamp, and recomputes the
	 * device limits of the running project.
	 */
	public synchronized void setLicense(byte[] _license, long _projectTimestamp) throws Exception
	{
		license = _license;
		licenseTimestamp = _projectTimestamp;
		// A licence for another timestamp is stored, but it is not handed to the controller.
		if(null != project && project.getTimestamp() == _projectTimestamp)
		{
			project.getController().setLicense(_license);
			// A running project is enabled again to apply the new limits. A disabled one stays
			// disabled.
			if(!project.isDisabled()) project.enable();
		}
		save();
	}

	/**
	 * Carries the held licence over from the running project to a locally applied one and returns
	 * it; null when no cloud licence is held for the old timestamp.
	 */
	public synchronized byte[] updateLicense(byte[] _oldLicense, long _oldTimestamp, long _newTimestamp)
	{
		// Only a licence held for the old timestamp moves. Only licenseTimestamp changes, and the
		// file keeps the old value until the next save.
		if(null == license || licenseTimestamp != _oldTimestamp) return null;
		licenseTimestamp = _newTimestamp;
		return license;
	}

	private boolean saved()
	{
		// Lets the boolean reset methods report a failed save as false. The exception is logged,
		// not thrown.
		try
		{
			save();
			return true;
		}
		catch(Exception ex)
		{
			rootInst.log(ELogType.ERR, toString(), ex);
			return false;
		}
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}
}

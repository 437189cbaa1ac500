/*
 * Downloads the newest program package into last_ver.dat in file mode. On completion it unpacks
 * the package into last_ver.dir, marks the shell scripts executable and shuts the instance down
 * with the update exit status. Timeout, cancellation and a failed extraction each remove the
 * LAST_VERSION downloader from the communicator.
 */
package ru.p5277.controller.base.network.download;

import c5277_interfaces.enums.ELogType;

import java.io.File;

import ru.p5277.common.EContentType;
import ru.p5277.common.FSUtils;
import ru.p5277.controller.base.c5277Instance;

public class LastVersionDownloader extends Downloader
{
    private static final File OUTPUT_FILE = new File("last_ver.dat");
    private static final File OUTPUT_DIR  = new File("last_ver.dir");

    public LastVersionDownloader(c5277Instance _rootInst, long _id, int _length)
    {
        // The handler field cannot be referenced before super() returns, so null is passed and
        // updateHandler is installed afterwards, once the field initializers have run.
        super(_rootInst, _rootInst.getCommunicator().getSession(), _id, _length, null);
        // Removes an archive left over from an earlier attempt before the file is written again.
        OUTPUT_FILE.delete();
        setOutputFile(OUTPUT_FILE);
        handler = updateHandler;
    }

    private final DownloadHandler updateHandler = new DownloadHandler()
    {
        @Override
        public void done(byte[] _data)
        {
            try
            {
                rootInst.log(ELogType.DBG, "Downloader", "extracting...");
                try
                {
                    // Clears any previous extraction so old files do not mix with new ones; the
                    // archive is deleted only after extraction has worked.
                    FSUtils.deleteDirectory(OUTPUT_DIR);
                    OUTPUT_DIR.mkdirs();
                    FSUtils.extractZip(OUTPUT_FILE, OUTPUT_DIR);
                    OUTPUT_FILE.delete();
                    FSUtils.setExecutableForShFiles(OUTPUT_DIR);

                    rootInst.log(ELogType.DBG, "Downloader", "update to last version started");

                    rootInst.getCommunicator().removeDownaloder(EContentType.LAST_VERSION);
                    // Runs on the download thread after the registration is removed, ending the
                    // instance with the status that marks an update.
                    rootInst.shutdown(c5277Instance.EXIT_STATUS_UPDATE);
                }
                catch(Exception ex)
                {
                    rootInst.log(ELogType.DBG, "Downloader", "fail to extract last version: " + ex.toString());
                    success = false;
                    rootInst.getCommunicator().removeDownaloder(EContentType.LAST_VERSION);
                }
            }
            catch(Exception ex)
            {
                rootInst.log(ex);
                success = false;
            }
        }

        @Override
        public void timeout()
        {
            rootInst.getCommunicator().removeDownaloder(EContentType.LAST_VERSION);
        }

        @Override
        public void cancelled()
        {
            rootInst.getCommunicator().removeDownaloder(EContentType.LAST_VERSION);
        }
    };

    Downloader downloader = null;

    @Override
    public void shutdown()
    {
        super.shutdown();
        // Also discards the partly written archive.
        OUTPUT_FILE.delete();
        if (null != downloader)
        {
            downloader.shutdown();
        }        
    }
}

/*
 * Downloads a library list into memory and parses it as a wObject whose items each give an id,
 * content type, file name and length. It then downloads each library in turn and passes the bytes
 * to the instance's loader. The library downloads run one after another on the same thread, and
 * the first failure or a shutdown request ends the run with success false. The LIBRARIES_INFO
 * downloader is removed from the communicator after done, timeout or cancellation.
 */
package ru.p5277.controller.base.network.download;

import c5277_interfaces.enums.ELogType;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277Instance;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.wObject;

public class LibrariesDownloader extends Downloader
{
    public LibrariesDownloader(c5277Instance _rootInst, long _id, int _length)
    {
        // infoHandler can only be assigned after super() returns, so null is passed first.
        super(_rootInst, _rootInst.getCommunicator().getSession(), _id, _length, null);
        handler = infoHandler;
    }
    
    private class LibraryInfo
    {
        private long            id;
        private EContentType    type;
        private String          filename;
        private int             length;
        
        public LibraryInfo(wObject _wObj)
        {
            id = _wObj.get(wDict.ID).getLong();
            type = EContentType.fromInt(_wObj.get(wDict.TYPE_ID).getInteger());
            filename = _wObj.get(wDict.FILENAME).getString();
            length = _wObj.get(wDict.LENGTH).getInteger();
        }
        
        public long getId()
        {
            return id;
        }

        public EContentType getType()
        {
            return type;
        }

        public String getFilename()
        {
            return filename;
        }

        public int getLength()
        {
            return length;
        }
    }

    private final DownloadHandler infoHandler = new DownloadHandler()
    {
        @Override
        public void done(byte[] _data)
        {
            try
            {
                rootInst.log(ELogType.DBG, toString(), "update libraries started");
                LinkedList<LibraryInfo> infos = new LinkedList();

                // The list is already in memory, so its bytes are wrapped in a stream for the
                // parser; the link is closed before the items are used.
                IOSWLink _wlink = new IOSWLink(new ByteArrayInputStream(_data), null);
                wObject wObj = wObject.parse(_wlink);
                _wlink.close();
                for (wObject wItem : wObj.getItems())
                {
                    infos.add(new LibraryInfo(wItem));
                }

                rootInst.log(ELogType.DBG, toString(), "got " + Integer.toString(infos.size()) + " libraries");

                // Set before the loop, so an empty list counts as success.
                success = true;
                for (int index = 0; index < infos.size(); index++)
                {
                    // Checked only between libraries; a library already downloading is stopped by
                    // shutdown() forwarding to downloader.
                    if (shutdownRequest)
                    {
                        success = false;
                        break;
                    }
                    LibraryInfo li = infos.get(index);

                    // The index is 0-based, so the first of three libraries logs as [0/3].
                    rootInst.log(ELogType.DBG, toString(), "[" + Integer.toString(index) + "/" + Integer.toString(infos.size()) + "] update " + li.getType().toString() + " " + li.getFilename() + "[" + Integer.toString(li.getLength()) + "]");

                    // With a null session and a null handler, the nested download is bounded only
                    // by the flags, the timeout and the byte count, and it reports nothing itself.
                    // Calling run() rather than start() keeps it on this thread, so the loop waits
                    // for it.
                    downloader = new Downloader(rootInst, null, li.getId(), li.getLength(), null);
                    downloader.run();
                    if (!downloader.isSuccess())
                    {
                        success = false;
                        break;
                    }
                    // Reached only after a complete download, so getData() holds the full library.
                    rootInst.getLoader().putClass(li.getType(), li.getFilename(), downloader.getData());
                }
                
                rootInst.log(ELogType.DBG, toString(), "update finished, success:" + Boolean.toString(success));
            }
            catch(Exception ex)
            {
                rootInst.log(ex);
                success = false;
            }
            
            // Reached after success and after any caught failure, since the catch does not return.
            rootInst.getCommunicator().removeDownaloder(EContentType.LIBRARIES_INFO);
        }

        @Override
        public void timeout()
        {
            rootInst.getCommunicator().removeDownaloder(EContentType.LIBRARIES_INFO);
        }

        @Override
        public void cancelled()
        {
            rootInst.getCommunicator().removeDownaloder(EContentType.LIBRARIES_INFO);
        }
    };

    /**
     * The library download in progress, kept so shutdown() can stop it; after the loop it still
     * refers to the last one.
     */
    Downloader downloader = null;

    @Override
    public void shutdown()
    {
        super.shutdown();
        if (null != downloader)
        {
            downloader.shutdown();
        }        
    }
}

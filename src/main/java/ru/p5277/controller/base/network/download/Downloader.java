/*
 * Fetches one content item from the server through repeated DownloadRequest calls. Each call asks
 * for the bytes from the current offset, and the bytes go either into a memory buffer sized to the
 * expected length or into an output file. run() loops until all bytes arrive, the session dies,
 * shutdown() is called, a fatal error occurs or no chunk has arrived for the timeout period. It
 * then sends a DownloadDoneRequest and reports the outcome to the DownloadHandler. offset is the
 * progress counter that getProgress() reads, and the output file must be set before the thread
 * starts.
 */
package ru.p5277.controller.base.network.download;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;

import java.io.File;
import java.io.FileOutputStream;

import ru.p5277.controller.base.Session;
import ru.p5277.controller.base.c5277Instance;
import ru.p5277.controller.base.enums.EDownloadErrorType;
import ru.p5277.controller.base.local.requests.DownloadDoneRequest;
import ru.p5277.controller.base.local.requests.DownloadRequest;

public class Downloader extends Thread
{   
    /**
     * Idle limit measured from the last chunk received, not from the start; it also bounds the
     * retries of the done notification.
     */
    protected static final long     DOWNLOAD_TIMEOUT  = 600000; //10 min
    protected static final int      SOCKET_TIMEOUT    = 10000;  //10 s
    /**
     * Minimum gap between progress log lines, also used as the wait before a failed non-fatal
     * request is retried.
     */
    protected static final long     LOG_PERIOD        = 3000;   //3 s
    protected static final int      PART_SIZE         = 0x00000800;
    
    protected c5277Instance         rootInst;
    protected Session               session;
    protected long                  contentId;
    protected File                  file       = null;
    protected byte[]                data;
    /**
     * Bytes received so far, which is also the position requested next; starts at 0 and grows only
     * by the size of each received chunk.
     */
    protected int                   offset;
    /**
     * Expected total size in bytes; the download counts as successful only when offset equals it
     * exactly.
     */
    protected int                   length     = 0;
    protected DownloadHandler       handler;
    protected boolean               enabled    = true;
    protected boolean               success    = false;
    protected Exception             lastException   = null;
    protected boolean               shutdownRequest = false;
    
    /**
     * Memory mode: with no file set, run() gathers the whole content into data.
     */
    public Downloader(c5277Instance _rootInst, Session _session, long _contentId, int _length, DownloadHandler _handler)
    {
        rootInst = _rootInst;
        session = _session;
        contentId = _contentId;
        length = _length;
        handler = _handler;
        offset = 0;
    }
   
    /**
     * File mode: received chunks are streamed to _file instead of being kept in memory.
     */
    public Downloader(c5277Instance _rootInst, Session _session, long _contentId, int _length, File _file, DownloadHandler _handler)
    {
        rootInst = _rootInst;
        session = _session;
        contentId = _contentId;
        length = _length;
        file = _file;       
        handler = _handler;
        offset = 0;
    }    

    @Override
    public void run()
    {
        // Memory mode needs room for the full content because each chunk is copied in at its
        // offset; file mode writes chunks straight to the stream, so the buffer stays small.
        data = new byte[null == file ? length : 256];
        long logTimestamp = System.currentTimeMillis();
        long receiveTimestamp = System.currentTimeMillis();
        long beginTimestamp = System.currentTimeMillis();

        rootInst.log(ELogType.DBG, toString(), "started, data length:" + Integer.toString(length));

        FileOutputStream fos = null;
        try
        {
            fos = null == file ? null : new FileOutputStream(file);
            // A null session means there is nothing to watch, so only the shutdown flag, enabled,
            // the idle timeout and the byte count stop the loop.
            while (   (null == session  || session.isAlive())
                   && !shutdownRequest
                   && enabled
                   && System.currentTimeMillis() - receiveTimestamp < DOWNLOAD_TIMEOUT
                   && offset < length)
            {
                if (LOG_PERIOD < System.currentTimeMillis() - logTimestamp)
                {
                    logTimestamp = System.currentTimeMillis();
                    rootInst.log(ELogType.DBG, toString(), Integer.toString(getProgress()) + "%");
                }

                // Each request names the current offset, so a failed request is simply repeated
                // for the same position; the chunk size comes from the reply.
                DownloadRequest request = new DownloadRequest(rootInst, session, contentId, offset);
                if (request.exec())
                {
                    if (null == file)
                    {
                        System.arraycopy(request.getData(), 0, data, offset, request.getData().length);
                    }
                    else
                    {
                        fos.write(request.getData());
                    }
                    
                    // Only a successful chunk resets the idle timer, so a run of non-fatal
                    // failures ends the loop after DOWNLOAD_TIMEOUT.
                    receiveTimestamp = System.currentTimeMillis();
                    offset += request.getData().length;
                }
                else
                {
                    // A fatal error ends the loop at once with offset short of length, so success
                    // stays false.
                    if (EDownloadErrorType.FATAL == request.getErrorType())
                    {
                        break;
                    }
                    else
                    {
                        try{sleep(LOG_PERIOD);}catch (Exception e){}
                    }
                }
            }

            if (offset == length)
            {
                success = true;
            }

            // The done notice is sent whether or not the download succeeded. exec() comes last in
            // the condition, so it is not tried once the session is dead, shutdown was requested
            // or the timeout has passed; otherwise it repeats every LOG_PERIOD until it succeeds
            // or fails fatally.
            DownloadDoneRequest request = new DownloadDoneRequest(rootInst, session, contentId);
            while (   (null == session  || session.isAlive())
                   && !shutdownRequest
                   && enabled
                   && System.currentTimeMillis() - receiveTimestamp < DOWNLOAD_TIMEOUT
                   && !request.exec()
                   && EDownloadErrorType.FATAL != request.getErrorType())
            {
                try{sleep(LOG_PERIOD);}catch (Exception e){}
            }
        }
        catch (Exception ex)
        {
            // Any exception, including failing to open or write the file, is logged and then
            // reported like an incomplete download below.
            rootInst.log(ELogType.ERR, ex);
        }

        if (null != fos)
        {
            try{fos.close();}catch (Exception e){}
        }

        // A closed session outranks a shutdown request, which outranks the normal outcome. The
        // rate is offset/1024 divided by elapsed seconds: 2,048,000 bytes in 4 s gives 2000 / 4 =
        // 500 KB/s.
        if (null != session && !session.isAlive())
        {
            rootInst.log(ELogType.DBG, toString(), "finished by closed session [" + Integer.toString((int)(offset / 1024.0f / ((System.currentTimeMillis() - beginTimestamp) / 1000.0f))) + "KB/s]");
            if (null != handler)
            {
                handler.cancelled();
            }
        }
        else if (shutdownRequest)
        {
            rootInst.log(ELogType.DBG, toString(), "finished by shutdown request [" + Integer.toString((int)(offset / 1024.0f / ((System.currentTimeMillis() - beginTimestamp) / 1000.0f))) + "KB/s]");
            if (null != handler)
            {
                handler.cancelled();
            }
        }
        else
        {
            rootInst.log(ELogType.DBG, toString(), "finished, success:" + Boolean.toString(success) + " [" + Integer.toString((int)(offset / 1024.0f / ((System.currentTimeMillis() - beginTimestamp) / 1000.0f))) + "KB/s]");
            if (null != handler)
            {
                if (success)
                {
                    handler.done(data);
                }
                else
                {
                    // Called for any incomplete download that was not cancelled, including one
                    // ended by a fatal error or an exception.
                    handler.timeout();
                }
            }
        }
    }
    
    /**
     * Must be called before the thread starts, because run() reads file once to size the buffer
     * and open the stream.
     */
    public void setOutputFile(File _file)
    {
        file = _file;
    }
    
    public File getOutputFile()
    {
        return file;
    }
    
    /**
     * Truncated percentage of length received: length 5000 and offset 2500 give onePercent 50.0,
     * and 2500 / 50.0 = 50.
     */
    public int getProgress()
    {
        float onePercent;

        onePercent  = (length / 100.0f);
        if (0 == offset)
        {
            return 0;
        }
        else
        {
            return (int)(offset / onePercent);
        }
    }
    
    /**
     * Only sets a flag that run() checks on each loop pass, so a retry sleep already under way
     * finishes first; the handler then gets cancelled().
     */
    public void shutdown()
    {
        shutdownRequest = true;
    }

    public byte[] getData()
    {
        return data;
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isSuccess() 
    {
        return success;
    }
    
    /**
     * Used as the log tag; getClass() yields the subclass name, so subclasses log under their own
     * name.
     */
    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " 0x" + Utils.Long2Hex(contentId);
    } 
}

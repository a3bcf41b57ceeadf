package com.quanoria.app.uv.downloader.support.sink;

import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.client.StreamStatistics;
import com.quanoria.app.uv.downloader.support.writer.ErrorListener;
import com.quanoria.app.uv.downloader.support.writer.StreamWriter;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Persists AV data to disk.
 * 
 * @see StreamStatistics
 */
public final class FileStreamSink extends AbstractStreamSink
{
    final StreamWriter writer;
    private ExecutorService executor;
    /**
     * The first write or close failure, which close throws.
     */
    volatile Exception error;
    final ErrorListener errorListener = new ErrorListener()
    {
        public void onError(final Exception exception)
        {
            if (error == null)
            {
                error = exception;
            }
        }

        public void onMessage(final String message)
        {
        }
    };
    
    /**
     * Constructs a new FileStreamSink.
     * 
     * @param filename output file name
     */
    public FileStreamSink(final String filename)
    {
        // Synchronous by default, so writes run on the calling thread.
        this(filename, true);
    }

    /**
     * Constructs a new FileStreamSink.
     * 
     * @param filename output file name
     * @param sync forces synchronous execution
     */
    public FileStreamSink(final String filename, final boolean sync)
    {
        // A buffer size of -1 leaves the file output unbuffered.
        this(filename, -1, sync);
    }

    public FileStreamSink(final String filename, int bufferSize)
    {
        this(filename, bufferSize, true);
    }

    public FileStreamSink(final String filename, int bufferSize, final boolean sync)
    {
        this.executor = null;
        
        // Never appends; an existing file is truncated when the first tag is written.
        this.writer = new StreamWriter(filename, false, bufferSize);
        // A single thread keeps tasks in submission order and never runs two at once on the shared
        // queues.
        this.executor = (sync ? null : Executors.newSingleThreadExecutor());
        this.writer.setExecutor(this.executor);
        this.writer.setErrorListener(this.errorListener);
    }

    /**
     * @throws IOException if a tag could not be written or the file could not be closed
     */
    public void close() throws IOException
    {
        this.writer.onEnd();
        if (this.executor == null)
        {
            if (this.error != null)
            {
                throw new IOException(this.error);
            }
            return;
        }
        try
        {
            // Shutdown still runs queued tasks, including the close task, so the file may close
            // after this method returns.
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
            // do nothing
        }
        this.executor.shutdown();
        if (this.error != null)
        {
            throw new IOException(this.error);
        }
    }

    @Override
    public void addAudio(final MediaData frame)
    {
        // addAudio feeds the audio track and addVideo the video track.
        this.writer.onWrite(frame);
    }

    @Override
    public void addVideo(final MediaData frame)
    {
        this.writer.onRead(frame);
    }

    @Override
    public void addAggregate(final MediaData frame)
    {
        // Raw bytes go straight to the output, without a tag header or queueing, on the same
        // executor as the writer.
        dispatch(new PacketWriteTask(this, frame));
    }

    @Override
    public void addCuePoint(final Object data)
    {
        // addCuePoint becomes an onCuePoint script tag, addMetaData becomes onMetaData, and setProperty
        // uses the property name as the method name.
        this.writer.onEvent(new MethodCall("onCuePoint", data, null));
    }

    @Override
    public void addMetaData(final Object data)
    {
        this.writer.onEvent(new MethodCall("onMetaData", data, null));
    }

    @Override
    public void setProperty(final String property, final Object value)
    {
        this.writer.onEvent(new MethodCall(property, value, null));
    }

    private synchronized void dispatch(final Runnable r)
    {
        if (this.executor == null)
        {
            r.run();
        }
        else
        {
            this.executor.execute(r);
        }
    }
}

package com.quanoria.app.uv.downloader.support.writer;

import com.quanoria.app.uv.downloader.support.serialization.AmfEncoder;
import com.quanoria.app.uv.downloader.support.codec.ValueCodec;
import com.quanoria.app.uv.downloader.support.flv.FlvWriterUtil;
import com.quanoria.app.uv.downloader.support.flv.WriteOptions;
import com.quanoria.app.uv.downloader.support.media.DataListener;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.message.MethodCall;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Writes FLV streams.
 * 
 * @see ErrorListener
 */
public final class StreamWriter implements DataListener
{
    final       String       path;
    final       long         audioBase;
    final       long         videoBase;
    private final boolean      append;
    private final int          bufferSize;
                /**
                 * -1 means no data seen yet. Timestamps and queues are changed only by tasks run
                 * through dispatch.
                 */
                long         firstTimestamp;
                long         audioTimestamp;
                long         videoTimestamp;
                OutputStream output;
                Executor     executor;
                ErrorListener errorListener;
                LinkedList   audioQueue;
                LinkedList   videoQueue;

    /**
     * Constructs a new stream writer.
     *
     * @param file        path of the output file
     * @param bufferSize  buffer size in bytes
     */
    public StreamWriter(String file, int bufferSize)
    {
        this(file, false, bufferSize);
    }

    /**
     * Constructs a new stream writer.
     *
     * @param file        output file
     * @param bufferSize  buffer size in bytes
     */
    public StreamWriter(final File file, int bufferSize)
    {
        this(file.getAbsolutePath(), bufferSize);
    }
    
    /**
     * Constructs a new stream writer.
     * 
     * @param file        path of the output file
     * @param append      whether to append to the file
     * @param bufferSize  buffer size in bytes
     */
    public StreamWriter(final String file, final boolean append, int bufferSize)
    {
        // -1 marks "not started" for the shared clock and both track clocks.
        this.firstTimestamp = -1;
        this.audioTimestamp = -1;
        this.videoTimestamp = -1;
        this.output = null;
        this.executor = null;
        this.errorListener = null;
        this.audioQueue = null;
        this.videoQueue = null;
        
        this.path = file;
        this.append = append;
        this.bufferSize = bufferSize;
        this.errorListener = new NullErrorListener();
        if (append)
        {
            this.audioBase = 0;
            this.videoBase = 0;
        }
        else
        {
            this.audioBase = 0;
            this.videoBase = 0;
        }
        this.audioQueue = new LinkedList();
        this.videoQueue = new LinkedList();
    }

    /**
     * Constructs a new stream writer.
     * 
     * @param file        output file
     * @param append      whether to append to the file
     * @param bufferSize  buffer size in bytes
     */
    public StreamWriter(final File file, final boolean append, int bufferSize)
    {
        this(file.getAbsolutePath(), append, bufferSize);
    }

    /**
     * Sets the executor used by the writer.
     * 
     * @param executor
     */
    public void setExecutor(final Executor executor)
    {
        this.executor = executor;
    }

    /**
     * Sets the error listener for this writer.
     * 
     * @param errorListener
     */
    public void setErrorListener(final ErrorListener errorListener)
    {
        // Null becomes a no-op listener, so writeEntry can call it without a check.
        this.errorListener = (errorListener == null) ? new NullErrorListener() : errorListener;
    }

    /**
     * onWrite feeds the audio track and onRead the video track.
     */
    public void onWrite(final MediaData audio)
    {
        dispatch(new AudioWriteTask(this, audio));
    }

    public void onRead(final MediaData video)
    {
        dispatch(new VideoWriteTask(this, video));
    }

    public void onEvent(final Object event)
    {
        // Other events are ignored because writeEntry encodes tag 18 payloads as MethodCall.
        if (!(event instanceof MethodCall))
        {
            return;
        }
        dispatch(new ScriptDataTask(this, event));
    }

    /**
     * Closes this stream writer.
     */
    public void onEnd()
    {
        // Dispatched even before any write, since the queues may hold a short stream's packets.
        dispatch(new CloseTask(this));
    }

    /**
     * Returns this stream writer's output stream.
     * 
     * @return output stream
     * @throws IOException if an error occurs
     */
    public final OutputStream getOutput() throws IOException
    {
        // Opened lazily on the first written tag. Without append, the file is truncated only at
        // that point.
        if (this.output != null)
        {
            return this.output;
        }
        this.output = new FileOutputStream(this.path, this.append);
        // A bufferSize of 0 or less writes straight to the file.
        this.output = ((this.bufferSize > 0) ? (new BufferedOutputStream(this.output, this.bufferSize)) : this.output);
        FlvWriterUtil.writeHeader(this.output, new WriteOptions(true, true));
        return this.output;
    }

    /**
     * A complete frame yields its length. Otherwise, sent replaces the clock if larger, else it is
     * added: clock 40, sent 20 gives 60; clock 40, sent 100 gives 100.
     */
    static long nextTimestamp(final long initial, final MediaData data)
    {
        if (data.isComplete())
        {
            return data.length;
        }
        return (data.sent > initial) ? data.sent : (initial + data.sent);
    }

    /**
     * Tasks are dispatched in call order. Without an executor they run inline, one at a time,
     * under this lock.
     */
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

    /**
     * Writes queued packets, leaving at least the given number in each queue while both hold packets.
     */
    final void drain(final int audioReserve, final int videoReserve)
    {
        final int as = this.audioQueue.size();
        final int vs = this.videoQueue.size();
        if (as == 0)
        {
            for (int i = 0, max = ((videoReserve == 0) ? vs : (vs >= 8) ? vs / 2 : 0); i < max; i++)
            {
                writeEntry(pollEntry(this.videoQueue));
            }
        }
        else if (vs == 0)
        {
            for (int i = 0, max = ((audioReserve == 0) ? as : (as >= 16) ? as / 2 : 0); i < max; i++)
            {
                writeEntry(pollEntry(this.audioQueue));
            }
        }
        else
        {
            // Merges both queues by timestamp, with video first on ties, until either queue falls
            // to its reserve.
            while (this.audioQueue.size() > audioReserve && this.videoQueue.size() > videoReserve)
            {
                final QueuedPacket audioPacket = (QueuedPacket)this.audioQueue.getFirst();
                final QueuedPacket videoPacket = (QueuedPacket)this.videoQueue.getFirst();
                writeEntry((videoPacket.timestamp <= audioPacket.timestamp) ? pollEntry(this.videoQueue) : pollEntry(this.audioQueue));
            }
        }
    }

    /**
     * Writes header, body and previous-tag size. Unknown types write nothing. Failures go to the
     * listener and the packet is lost.
     */
    private void writeEntry(final QueuedPacket entry)
    {
        try
        {
            final OutputStream o = getOutput();
            switch (entry.type)
            {
                case 8:
                case 9: {
                    final MediaData data = (MediaData)entry.payload;
                    final int size = data.getSize();
                    FlvWriterUtil.writeTagHeader(o, entry.type, entry.timestamp, size);
                    data.writeTo(o, 0, size);
                    FlvWriterUtil.writePreviousTagSize(o, size);
                    break;
                }
                case 18: {
                    final MethodCall event = (MethodCall)entry.payload;
                    // A fresh buffer, grown as needed, holds each encoded script object, and its
                    // written length sizes the tag.
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    ValueCodec.writeMessageNoType(new DataOutputStream(buffer), event, new AmfEncoder(), null);
                    final int size = buffer.size();
                    FlvWriterUtil.writeTagHeader(o, entry.type, entry.timestamp, size);
                    buffer.writeTo(o);
                    FlvWriterUtil.writePreviousTagSize(o, size);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception e)
        {
            this.errorListener.onError(e);
        }
    }

    private QueuedPacket pollEntry(final LinkedList linkedList)
    {
        // Returns null on an empty list. Drain polls only as many times as the size it checked.
        return linkedList.isEmpty() ? null : ((QueuedPacket)linkedList.removeFirst());
    }
}

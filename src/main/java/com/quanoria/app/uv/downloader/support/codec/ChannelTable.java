/*
 * Per-channel state for decoding incoming chunks and encoding outgoing headers. Incoming, it
 * remembers the last header received on each channel, works out how many body bytes the next chunk
 * carries, and joins partial chunks into a CompositeStream until the whole message has arrived.
 * Outgoing, it compares each header with the previous one on the same channel to choose a header
 * format. Channels 0 to 5 use preallocated slots; higher ids get slots created on first use in a
 * lazily built map, and only those can be removed by trim.
 */
package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.chunk.EncodedChunk;
import com.quanoria.app.uv.downloader.support.chunk.Frame;
import com.quanoria.app.uv.downloader.support.chunk.CompositeStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-channel state for reassembling incoming chunks and compressing outgoing
 * headers.
 */
public final class ChannelTable implements IndexedCache {

    /**
     * Largest body one chunk may carry; it caps indexOf and sizes the CompositeStream capacity
     * hint in apply. It is read by getCount and written by setSize.
     */
    private int maxPacketSize = 128;

    /**
     * Stored and returned through setIndex and getIndex only; nothing else in this class reads it.
     */
    private int windowSize = 128;

    /* the first six channels are preallocated, others are kept in the overflow map */
    private StreamSlot[] channels = new StreamSlot[6];

    private Map  overflow   = null;

    /**
     * Incremented once per call to apply, whole or partial.
     */
    private int chunksRead = 0;

    /**
     * Incremented once per call to insert, whatever format it picks.
     */
    private int headersWritten = 0;

    public ChannelTable() {
        final int length = this.channels.length;

        for (int i = 0; i < length; i++) {
            this.channels[i] = new StreamSlot(i);
        }
    }

    /**
     * Returns the number of chunks passed to {@link #apply}.
     * @return the number of chunks passed to {@link #apply}.
     */
    public int getSize() {
        return this.chunksRead;
    }

    /**
     * Returns the number of headers passed to {@link #insert}.
     * @return the number of headers passed to {@link #insert}.
     */
    public int getCapacity() {
        return this.headersWritten;
    }

    public int getCount() {
        return this.maxPacketSize;
    }

    public void setSize(final int rate) {
        this.maxPacketSize = rate;
    }

    public int getIndex() {
        return this.windowSize;
    }

    public void setIndex(final int bytes) {
        this.windowSize = bytes;
    }

    /**
     * When a message is partly reassembled, the answer is the bytes still missing, capped at
     * maxPacketSize: a 300-byte message with 256 bytes gathered gives min(44, 128) = 44. Otherwise
     * the first-chunk size comes from ValueCodec.minLength.
     */
    public int indexOf(final Frame header) {
        final StreamSlot    s   = this.channelAt(header.channelId);

        if (s.videoStream == null) {
            return ValueCodec.minLength(header, this.maxPacketSize);
        } else {
            return Math.min(header.length - s.videoStream.getLength(), this.maxPacketSize);
        }
    }

    public Frame get(final int bytes) {
        return this.channelAt(bytes).inputBuffer;
    }

    public Frame getLastOutgoing(final int bytes) {
        return this.channelAt(bytes).outputBuffer;
    }

    public void add(final Frame header) {
        this.channelAt(header.channelId).inputBuffer = header;
    }

    /**
     * The locking on the slot keeps reading and replacing outputBuffer as one step for that
     * channel.
     */
    public void insert(final Frame mh) {
        final StreamSlot    s   = this.channelAt(mh.channelId);

        synchronized (s) {
            final Frame prev  = s.outputBuffer;

            // Format stays as the caller set it when there is no previous header or the message
            // stream differs. Otherwise it is 3 when length, type and timestamp all match, 2 when
            // only the timestamp differs, and 1 when length or type differs.
            if (prev != null && prev.messageStreamId == mh.messageStreamId) {
                if (prev.length == mh.length && prev.messageType == mh.messageType) {
                    if (prev.timestamp == mh.timestamp) {
                        mh.format = 3;
                    } else {
                        mh.format = 2;
                    }
                } else {
                    mh.format = 1;
                }
            }
            s.outputBuffer = mh;
            this.headersWritten++;
        }
    }

    /**
     * Returns the packet itself when it already holds the whole message, the completed
     * CompositeStream when this chunk finishes one, and null while parts are still missing.
     */
    public EncodedChunk apply(final EncodedChunk packet) {
        this.chunksRead++;
        final StreamSlot    s   = this.channelAt(packet.frame.channelId);

        s.inputBuffer = packet.frame;
        if (packet.getLength() == packet.frame.length) {
            return packet;
        } else {
            if (s.videoStream == null) {
                // The capacity hint is the expected chunk count: a 300-byte message with 128-byte
                // chunks gives 300 / 128 + 1 = 3.
                s.videoStream = new CompositeStream(packet.frame, (packet.frame.length / this.maxPacketSize) + 1);
            }
            s.videoStream.append(packet);
            if (s.videoStream.getLength() == s.videoStream.frame.length) {
                final CompositeStream    v   = s.videoStream;

                // Clearing the slot lets the next message on this channel start a new stream.
                s.videoStream = null;
                return  v;
            }
            return null;
        }
    }

    public void trim(final int bytes) {
        if (this.overflow != null) {
            this.overflow.remove(bytes);
        }
    }

    /**
     * Negative ids are not range-checked here; they fall through to the overflow map.
     */
    private StreamSlot channelAt(final int bytes) {
        if (bytes < this.channels.length) {
            return this.channels[bytes];
        }

        if (this.overflow == null) {
            this.overflow = new HashMap(32);
        }

        final StreamSlot    s   = (StreamSlot) this.overflow.get(bytes);

        if (s != null) {
            return s;
        }
        final StreamSlot    t   = new StreamSlot(bytes);

        this.overflow.put(bytes, t);
        return t;
    }
}

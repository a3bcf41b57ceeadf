package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.chunk.EncodedChunk;
import com.quanoria.app.uv.downloader.support.chunk.Frame;
import com.quanoria.app.uv.downloader.support.packet.HandshakeResult;
import com.quanoria.app.uv.downloader.support.chunk.ByteArrayStream;
import com.quanoria.app.uv.downloader.support.chunk.DelegatingStream;
import com.quanoria.app.uv.downloader.support.chunk.HeaderStream;
import com.quanoria.app.uv.downloader.support.chunk.IntStream;
import com.quanoria.app.uv.downloader.support.message.HeaderInfo;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;
import com.quanoria.app.uv.downloader.support.serialization.AmfEncoder;
import com.quanoria.app.uv.downloader.support.model.EncoderContext;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import com.quanoria.app.uv.downloader.support.net.ConnectionStats;
import com.quanoria.app.uv.downloader.support.handshake.Handshake;
import com.quanoria.app.uv.downloader.support.protocol.ProtocolConnection;
import com.quanoria.app.uv.downloader.support.protocol.Transport;
import com.quanoria.app.uv.downloader.support.protocol.SessionListener;
import com.quanoria.app.uv.downloader.support.protocol.BandwidthStats;
import com.quanoria.app.uv.downloader.support.protocol.BandwidthListener;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Message codec that encodes outgoing messages into chunks and hands them to
 * the transport layer.
 */
public final class ChunkSession implements ProtocolConnection {

    /** Default listener. */
    private static final SessionListener defaultHandler = NoOpConnection.NULL_LISTENER;

    /** Default buffer size. */
    private static final int defaultBufferSize = 1024 * 14 + 2 * 1024;

    /** Default chunk sink and message codec. */
    static final ChunkSink defaultStrategy  = new NullChunkSink();
    /**
     * The chunk sink and codec above are shared static instances, so every session that uses them
     * gets the same objects.
     */
    static final MessageCodec defaultEncoder = new NullQueue();

    /** Chunk header types. */
    private static final int headerFull       = 0;
    private static final int headerSameStream = 1;
    private static final int headerDeltaTime  = 2;
    private static final int headerMinimal    = 3;

    /** Default chunk stream IDs. */
    private static final int chunkStreamIds[] = { 2, 3, 4, 5 };

    /** Chunk stream IDs used for stream 0. */
    private final int[] channelIds;

    /** Transport layer. */
    Transport            transport = null;

    /** Chunk buffer queue. */
    private ChannelHandler    outgoingQueue = null;

    /** Contextual information for all streams by their ID. */
     IndexedCache streamTable = null;

    /** Listener for session events and diagnostic messages. */
    SessionListener           handler = null;

    /** Listener registered with the transport statistics. */
    private BandwidthListener    listener = null;

    /** Object creator passed to the encoders. */
    ObjectCreator         objectCreator = null;

    /** Encoder context for outgoing messages. */
    EncoderContext      encoderContext = null;

    /** Handshake timeout. */
    private int         handshakeTimeout = 30;

    /** Idle timeout in seconds; a negative value disables the idle check. */
    private int        idleTimeout = 30;

    /** Maximum buffer size. */
     int            maxBufferSize = 1024 * 2048;

    /** Whether media data carries its own timestamps. */
    private boolean            explicitTimestamps = false;

    /**
     * Set from the handshake mode flag. When it is true, the first audio or video frame on a chunk
     * stream is timed from encryptionState.startTime.
     */
    private boolean        withFlash = false;
    /**
     * This stays null until handshake() runs. The withFlash flag only becomes true after it is
     * assigned.
     */
    private HandshakeResult encryptionState = null;

    /**
     * getTimeDelta measures from this value and then moves it forward. handshake() also resets it.
     */
    private long           lastWriteTime = 0;

    //------------------------------------------------------------------------

    /** Output buffer. */
    ByteArray outputBuffer = new ByteArray(defaultBufferSize);

    //------------------------------------------------------------------------
    // Instantiation
    //------------------------------------------------------------------------

    /** Creates a duplex stream coding layer. */
    public ChunkSession(final AmfVersion version, final int[] streams, final int rdSize, final int wrSize) {

        // The array is kept as passed, not copied, and needs at least four entries. Index 0
        // carries control messages, 1 calls and shared object commands, 2 video and data, and 3
        // audio.
        this.channelIds = streams;
        this.streamTable = new ChannelTable();
        // Sizes under 2048 fall back to the 16384-byte default (14336 + 2048). For example, the
        // no-arg constructor passes 0 and gets 16384 for both.
        this.outgoingQueue = new ChannelHandler(this, rdSize < 2048 ? defaultBufferSize : rdSize, wrSize < 2048 ? defaultBufferSize : wrSize);
        this.handler = defaultHandler;

        // The encoder flag is true only for AMF3.
        this.encoderContext = new AmfEncoder(version == AmfVersion.AMF3);
    }

    public ChunkSession(final AmfVersion version, final int rdSize, final int wrSize) {

        this(version, chunkStreamIds, rdSize, wrSize);
    }

    public ChunkSession(final int rdSize, final int wrSize) {

        // Uses AMF3 and the default chunk stream IDs 2, 3, 4 and 5.
        this(AmfVersion.AMF3, chunkStreamIds, rdSize, wrSize);
    }

    public ChunkSession() {

        // Zero sizes select the 16384-byte defaults.
        this(0, 0);
    }

    //------------------------------------------------------------------------
    // Presentation
    //------------------------------------------------------------------------

    /** Sets the handshake timeout; values not above zero are ignored. */
    public void setHandshakeTimeout(final int handshakeTimeout) {

        // Zero or a negative value keeps the previous timeout, so the default of 30 survives bad
        // input.
        this.handshakeTimeout = handshakeTimeout > 0 ? handshakeTimeout : this.handshakeTimeout;
    }

    /** Sets the idle timeout in seconds. */
    public void setIdleTimeout(final int idleTimeout) {

        // The value is not checked. Any negative value disables isIdle, and zero treats anything
        // over a millisecond since the last traffic as idle.
        this.idleTimeout = idleTimeout;
    }

    /** Sets the maximum buffer size; values below 16384 restore the default. */
    public void setMaxBufferSize(final int maxBufferSize) {

        // Values below 16384 reset to 2097152 instead of being raised to the floor, so 10000
        // becomes 2097152.
        this.maxBufferSize = maxBufferSize < defaultBufferSize ? 1024 * 2048 : maxBufferSize;
    }

    /**
     * Whether media data carries its own timestamps.
     */
    public final void setExplicitTimestamps(final boolean explicitTimestamps) {

        this.explicitTimestamps = explicitTimestamps;
    }

    /** Sets the listener for the transport statistics. */
    public void setListener(final BandwidthListener listener) {

        this.listener = listener;
    }

    /** Sets the object creator passed to the encoders. */
    public void setObjectCreator(final ObjectCreator objectCreator) {

        this.objectCreator = objectCreator;
    }

    /** Sets the listener; null restores the default one. */
    public void setHandler(final SessionListener handler) {

        this.handler = handler == null ? defaultHandler : handler;
    }

    //------------------------------------------------------------------------
    // Operations
    //------------------------------------------------------------------------

    /**
     * Attaches a {@link Transport} to this session.
     *
     * @param transportLayer  transport layer configured to be connected
     */
    public void attachTransport(final Transport transportLayer) throws IOException {

        // Checked first, because configure reads the transport's properties.
        if (transportLayer == null) {

            throw new IllegalArgumentException("Parameter 'transportLayer' is null");
        }

        // The queue is configured from the transport's properties before the transport is stored
        // or attached.
        this.outgoingQueue.configure( // pass over queue settings from config
                transportLayer.getProperties().get("useTunneling"),
                transportLayer.getProperties().get("maxUploadBandwidth"),
                transportLayer.getProperties().get("IOTimeout"));

        this.transport = transportLayer;
        // The listener is handed over only here, so a later setListener does not reach a transport
        // that is already attached.
        this.transport.getStats().setListener(this.listener);

        this.transport.connect(this.outgoingQueue);
    }

    /**
     * Executes the handshake and starts the transport layer.
     *
     * @param withFlash     handshake mode flag
     * @param handshakeMap  optional map for handshake data
     *
     * @see Handshake#perform
     */
    public void handshake(final boolean withFlash, final Map handshakeMap) throws IOException {

        // Requires attachTransport first. Encryption is requested when the property is present at
        // all, whatever its value.
        this.encryptionState = Handshake.perform(withFlash,
          this.transport.getProperties().get("__use_encryption__") != null,
          this.transport.getInputStream(), this.transport.getOutputStream(), this.handshakeTimeout,
          handshakeMap);

        // Records the mode flag, not whether encryption was negotiated.
        this.withFlash = withFlash;

        // Either direction alone is enough to publish both entries, and the other may be stored as
        // null.
        if ((this.encryptionState.encryptionIn  != null) || (this.encryptionState.encryptionOut != null)) {

            this.transport.getProperties().put("__use_encryption__", true);

            this.transport.getProperties().put("__encryption_in__",  this.encryptionState.encryptionIn);
            this.transport.getProperties().put("__encryption_out__", this.encryptionState.encryptionOut);
        }
        // The transport is started only after the encryption properties are in place.
        this.transport.start();

        // The first timed stream-0 call measures its delta from the end of the handshake.
        this.lastWriteTime = System.currentTimeMillis();
    }

    /**
     * Reveals the transport layer name.
     * @return the transport layer name, or null when none is attached
     */
    public String getTransportName() {

        return this.transport == null ? null : this.transport.getScheme();
    }

    /** Reveals the transport layer statistics. */
    public BandwidthStats getStats() {

        // Throws NullPointerException before attachTransport or after close, because transport is
        // null then.
        return this.transport.getStats();
    }

    /**
     * Reveals an instant snapshot of the traffic and stream table state.
     */
    public ConnectionStats snapshot() {

        final BandwidthStats stats = getStats();

        // With no raw input counted, the short form uses the plain byte counts. Otherwise the raw
        // counts come first and the plain counts are appended.
        return (stats.getRawBytesIn() == 0) ? new ConnectionStats(
                stats.getBytesIn(), stats.getBytesOut(),
                this.streamTable.getSize(),
                this.streamTable.getCapacity())
        : new ConnectionStats(
                stats.getRawBytesIn(), stats.getRawBytesOut(),
                this.streamTable.getSize(),
                this.streamTable.getCapacity(),
                stats.getBytesIn(), stats.getBytesOut());
    }

    //------------------------------------------------------------------------
    // Connection Implementation
    //------------------------------------------------------------------------

    /**
     * Drops the chunks still queued for a message stream and returns the bytes dropped.
     */
    public int dropQueuedMessages(final int streamId) {

        return this.outgoingQueue.dropQueued(streamId);
    }

    public int getQueuedCount(final int streamId) {

        return this.outgoingQueue.lengthFor(streamId);
    }

    public int getQueuedChunkBytes(final int streamId) {

        return this.outgoingQueue.pendingFor(streamId);
    }

    /**
     * Count all bytes in the outgoing chunks.
     *
     * @return number of bytes in the chunk queue to be sent out
     */
    public int getPendingBytes() {

        return this.outgoingQueue.getPendingCount();
    }

    /** Sends out the chunk size. */
    public void sendChunkSize(final int size) {

        // Control messages always go on channelIds[0] with message stream 0 and time 0.
        final Frame header = createHeader((byte) 1, this.channelIds[0]);

        enqueue(new IntStream(header, size));
    }

    /** Sends out an acknowledgement. */
    public void sendAcknowledgement(final long size) {

        final Frame header = createHeader((byte) 3, this.channelIds[0]);

        // The long is narrowed to int, so values above Integer.MAX_VALUE wrap: 2^31 becomes
        // -2147483648.
        enqueue(new IntStream(header, (int) size));
    }

    /** Writes a user control message. */
    public void sendUserControl(final HeaderInfo userControl) {

        final Frame header = createHeader((byte) 4, this.channelIds[0]);

        enqueue(new HeaderStream(header, userControl));
    }

    /** Sends the window acknowledgement size. */
    public void sendWindowAckSize(final int size) {

        final Frame header = createHeader((byte) 5, this.channelIds[0]);

        enqueue(new IntStream(header, size));
    }

    /** Sends the peer bandwidth. */
    public void sendPeerBandwidth(final int bandwidth) {

        final Frame header = createHeader((byte) 6, this.channelIds[0]);

        enqueue(new IntStream(header, bandwidth));
    }

    /** Writes audio data object. */
    public void sendAudio(final int streamId, final int streamTag, final MediaData audioData) {

        // Audio takes slot 3, while video and data take slot 2.
        final int chunkStreamId = getChannelId(streamId, 3);
        // A null result marks the first frame on this chunk stream, which resolveTimestamp treats
        // specially.
        final Frame previousHeader = this.streamTable.getLastOutgoing(chunkStreamId);

        final Frame header = createHeaderWithTime((byte) 8, chunkStreamId, streamTag, resolveTimestamp(previousHeader, audioData));

        enqueue(new DelegatingStream(header, audioData));
    }

    /** Writes video data object. */
    public void sendVideo(final int streamId, final int streamTag, final MediaData videoData) {

        final int chunkStreamId = getChannelId(streamId, 2);
        final Frame previousHeader = this.streamTable.getLastOutgoing(chunkStreamId);

        final Frame header = createHeaderWithTime((byte) 9, chunkStreamId, streamTag, resolveTimestamp(previousHeader, videoData));

        enqueue(new DelegatingStream(header, videoData));
    }

    /** Writes a data object as a message of type 22. */
    public void sendData(final int streamId, final int streamTag, final MediaData textData) {

        final int chunkStreamId = getChannelId(streamId, 2);
        // Data shares video's chunk stream but always uses its own sent time, with no first-frame
        // handling.
        final Frame header = createHeaderWithTime((byte) 22, chunkStreamId, streamTag, textData.sent);

        enqueue(new DelegatingStream(header, textData));
    }

    /** Writes notify object for streaming support (AMF3). */
    public void sendNotify(final int streamId, final int streamTag, final MethodCall methodCall) throws IOException {

        final int chunkStreamId = getChannelId(streamId, 1);
        // Notify always carries time 0, unlike sendInvoke, which uses getTimeDelta.
        final Frame header = createHeaderWithChannel((byte) 15, chunkStreamId, streamTag);

        enqueue(new MethodInvocationEncoder(this, header, methodCall, AmfVersion.AMF3));
    }

    /** Writes a remote call object (AMF3). */
    public void sendInvoke(final int streamId, final int streamTag, final MethodCall methodCall) throws IOException {

        final int chunkStreamId = getChannelId(streamId, 1);

        final Frame header = createHeaderWithTime((byte) 17, chunkStreamId, streamTag, getTimeDelta(streamTag, methodCall));

        enqueue(new MethodInvocationEncoder(this, header, methodCall, AmfVersion.AMF3));
    }

    /** Writes a shared object command message. */
    public void sendCommand(final SharedObjectInfo commandObject) throws IOException {

        final Frame header = createHeader((byte) 16, this.channelIds[1]);

        enqueue(new SharedObjectEncoder(this, header, commandObject, AmfVersion.AMF3));
    }

    /** Sends out a notification in given semantics. */
    public void sendNotifyWithMode(final int streamId, final int streamTag, final MethodCall methodCall, final AmfVersion version) throws IOException {

        // Stream tag 0 selects 17 or 20, and any other tag 15 or 18. AMF0 takes the second of each
        // pair, every other version the first.
        final byte rpcId = (byte) (version != AmfVersion.AMF0 ? (streamTag == 0 ? 17 : 15) : (streamTag == 0 ? 20 : 18));

        final int chunkStreamId = getChannelId(streamId, 1);
        final Frame header = createHeaderWithTime(rpcId, chunkStreamId, streamTag, getTimeDelta(streamTag, methodCall));

        enqueue(new MethodInvocationEncoder(this, header, methodCall, version));
    }

    /** Sends out a remote call object in given semantics. */
    public void sendInvokeWithMode(final int streamId, final int streamTag, final MethodCall methodCall, final AmfVersion version) throws IOException {
        // AMF0 uses 20 and other versions 17, whatever the stream tag.
        final byte rpcId = (byte) (version == AmfVersion.AMF0 ? 20 : 17);

        final int chunkStreamId = getChannelId(streamId, 1);
        final Frame header = createHeaderWithTime(rpcId, chunkStreamId, streamTag, getTimeDelta(streamTag, methodCall));

        enqueue(new MethodInvocationEncoder(this, header, methodCall, version));
    }

    /** Sends out a shared object command message in given semantics. */
    public void sendCommandWithMode(final SharedObjectInfo commandObject, final AmfVersion version) throws IOException {

        // AMF0 uses 19 and other versions 16.
        final byte rpcId = (byte) (version == AmfVersion.AMF0 ? 19 : 16);

        // Shared object commands use channelIds[1], the same slot that stream-0 calls use.
        final Frame header = createHeader(rpcId, this.channelIds[1]);

        enqueue(new SharedObjectEncoder(this, header, commandObject, version));
    }

    /** Writes a buffer with an RPC header. */
    public void writeMessage(final int streamId, final int streamTag, final byte kind, final ByteArray buffer) {

        final int chunkStreamId = getChannelId(streamId, 1);

        // The caller supplies the message type, and the time is always 0.
        final Frame header = createHeaderWithChannel(kind, chunkStreamId, streamTag);

        enqueueWithPayload(header, buffer);
    }

    /** Resets the stream table entries of a stream's chunk streams. */
    public void resetStream(final int streamId) {

        // Trims all three chunk streams the stream may use: calls (1), audio (3) and video or data
        // (2).
        this.streamTable.trim(getChannelId(streamId, 1));
        this.streamTable.trim(getChannelId(streamId, 3));
        this.streamTable.trim(getChannelId(streamId, 2));
    }

    /** Frees all resources. */
    public void close() {

    	// Runs before the transport is closed, so queued chunks can still be written out.
    	if (this.outgoingQueue != null) {
    		this.outgoingQueue.awaitDrain();
    	}

        if (this.transport != null) {
            this.transport.close();

            try {

                // Any exception from this pause, interruption included, is ignored.
                Thread.sleep(100);

            } catch (final Exception ignore) {
                // dispose
            }
        }
        // After this, operations that reach the transport, queue or stream table fail with
        // NullPointerException, so the session cannot be attached again.
        this.transport = null;
        this.outgoingQueue = null;
        this.streamTable = null;
        this.handler = defaultHandler;
        this.objectCreator = null;
        this.encoderContext = null;
    }

    public void setUploadLimit(final int size) {

        this.outgoingQueue.dropTo(size);
    }

    public void setIncomingChunkSize(final int chunkSize) {

        this.streamTable.setSize(chunkSize);
    }

    public void setOutgoingChunkSize(final int chunkSize) {

        this.streamTable.setIndex(chunkSize);
    }

    public void setStreamBuffer(final byte[] data) {

        this.outgoingQueue.handleBytes(data);
    }

    public HandshakeResult getEncryptionState() {

        return this.encryptionState;
    }

    //------------------------------------------------------------------------
    // Utilities
    //------------------------------------------------------------------------

    private final Frame createHeader(final byte msgType, final int streamId) {

        return new Frame(streamId, 0, 0, msgType, 0);
    }

    private Frame createHeaderWithChannel(final byte msgType, final int streamId, final int msgStreamId) {

        return new Frame(streamId, 0, 0, msgType, msgStreamId);
    }

    private Frame createHeaderWithTime(final byte msgType, final int streamId, final int msgStreamId, final long deltaTime) {

        // The delta is narrowed to int, so a span beyond 2147483647 ms (about 24.8 days) wraps.
        return new Frame(streamId, (int) deltaTime, 0, msgType, msgStreamId);
    }

    private void enqueue(final EncodedChunk message) {

        this.outgoingQueue.enqueue(message);
    }

    private void enqueueWithPayload(final Frame header, final ByteArray payload) {

        // The header length must match the payload before the chunk is queued.
        header.length = payload.length;

        enqueue(new ByteArrayStream(header, payload));
    }

    final boolean isIdle() {

    	// Returning here also keeps getStats from being reached on a session with no transport.
    	if (this.idleTimeout < 0) {
    		return false;
    	}

        final BandwidthStats stats = getStats();

        final long lastAction = Math.max(stats.getLastInTime(), stats.getLastOutTime());

        // With no traffic yet (both times 0), the session is never idle. A timeout of 30 means
        // idle once more than 30000 ms pass since the later of the last in and out times.
        if (lastAction > 0) {
            if (System.currentTimeMillis() - lastAction > (1000 * this.idleTimeout)) {

                return true;
            }
        }

        return false;
    }

    //------------------------------------------------------------------------
    // Helper
    //------------------------------------------------------------------------

    /** Maps a stream ID and a channel index to a chunk stream ID. */
    private int getChannelId(final int streamId, final int minValue) {

        int streamIdx = streamId;

        // Stream 0 uses the configured IDs. Stream n uses 6 + 3n + (slot - 1), so stream 1 gives
        // 9, 10 and 11 and stream 2 gives 12, 13 and 14, with no overlaps.
        switch (streamIdx) {
            case 0:

                streamIdx = this.channelIds[minValue];
                break;

            default:

                streamIdx = 6 + (3 * streamId) + (minValue - 1);
                break;
        }
        return streamIdx;
    }

    private long getTimeDelta(final int streamId, final MethodCall methodCall) {

        // Only stream tag 0 gets a time delta. Other tags carry 0 and do not move lastWriteTime.
        if (streamId > 0) {

        	return 0;
        }

        if ("_result".equals(methodCall.name) || "_error".equals(methodCall.name)) {

            return 0;
        }
        final long now = System.currentTimeMillis();

        // For example, calls at 1000 and 1250 ms give 250, and the base moves to 1250.
        final long result = now - this.lastWriteTime;
        this.lastWriteTime = now;

        return result;
    }

    //------------------------------------------------------------------------
    // Helper
    //------------------------------------------------------------------------

    /** Fills the timestamp for media data, absolute or differential. */
    private long resolveTimestamp(final Frame previousHeader, final MediaData mediaStream) {

        long timestamp = mediaStream.sent;

        // On the first frame with the withFlash flag set, the time is replaced by milliseconds
        // since the handshake start.
        if (previousHeader == null) {

            if (this.withFlash) {

                timestamp = System.currentTimeMillis() - this.encryptionState.startTime;
            }
        } else
            if (this.explicitTimestamps && mediaStream.length >= 0) {
                // With explicit timestamps, only a non-negative length replaces sent. A negative
                // length keeps sent.
                timestamp = mediaStream.length;
                // The previous header then matches no stream, so the next one goes out in full.
                previousHeader.messageStreamId = -1;
            }
        return timestamp;
    }

    //------------------------------------------------------------------------
    // Output
    //------------------------------------------------------------------------

    /**
     * Writes a list of finished frames to TCP socket. Attempts to batch tiny
     * chunks into a block.
     */
    void writeChunks(final OutputStream sink, final Iterable messages, final int chunkSize, final byte[] buffer) throws IOException {

        // A null list writes nothing and does not flush.
        if (messages == null) {
            return;
        }

        ByteArrayWriter bufferOut = new ByteArrayWriter(buffer);

        for (final EncodedChunk msg : (Iterable<EncodedChunk>) messages) {

            // pre-estimate size of the following header and payload
            final int pos = bufferOut.position();

            final int dataSize = msg.getLength();
            // Worst case is one 12-byte header per chunk plus one extra. For example, 300 bytes at
            // chunk size 128 gives 300 + 12 * 3 = 336. chunkSize must be positive.
            final int expectedSize = dataSize + 12 * ((dataSize / chunkSize) + 1);

            // update the stack cache
            this.streamTable.insert(msg.frame);

            // Uses >= so a message that would exactly fill the buffer also triggers a flush.
            if (pos + expectedSize >= buffer.length) { // flush

                // enforce write, if there is something
                if (pos > 0) {

                    // Earlier batched bytes go out first, to keep message order.
                    flushBuffer(sink, bufferOut);

                    // Restarts at position 0 on the same array.
                    bufferOut = new ByteArrayWriter(buffer);
                }
                // write directly, if data does not fit into the buffer
                if (expectedSize >= buffer.length) {

                    // A message larger than the whole buffer skips batching and is written
                    // straight to the sink.
                    ValueCodec.writeChunkedBuffered(sink, msg, chunkSize, buffer);
                    continue;
                }
            }
            ValueCodec.writeChunked(bufferOut, msg, chunkSize);
        }
        // Sends whatever the loop batched, and an empty batch sends nothing.
        flushBuffer(sink, bufferOut);
    }

    /**
     * Writes a list of finished frames to byte array. Re-allocates the array
     * when buffer overflow.
     */
    ByteArrayWriter appendChunks(final ByteArrayWriter buffOut, final Iterable messages, final int chunkSize) throws IOException {

        // A null list returns the writer unchanged.
        if (messages == null) {
            return buffOut;
        }

        ByteArrayWriter bufferOut = buffOut;

        // Tracks the current backing array, which may be replaced below.
        byte buffer[] = bufferOut.getBuffer().data;

        for (final EncodedChunk msg : (Iterable<EncodedChunk>) messages) {

            // pre-estimate size of the following header and payload
            final int pos = bufferOut.position();

            final int dataSize = msg.getLength();
            final int expectedSize = dataSize + 12 * ((dataSize / chunkSize) + 1);

            // update the stack cache
            this.streamTable.insert(msg.frame);

            if (pos + expectedSize >= buffer.length) { // reallocate

                // The new size is the current fill plus the estimate plus the old length. For
                // example, pos 15000, estimate 5000 and old 16384 give 36384.
                final byte[] bufferN = new byte[pos + expectedSize + buffer.length];

                final ByteArrayWriter bufferOutN = new ByteArrayWriter(bufferN);

                // Copies only the bytes written so far.
                bufferOutN.write(buffer, 0, pos);

                // Growth lasts one call only. The caller's own array keeps its size, so the next
                // call starts from it again.
                this.handler.onLog("'sndBufSize' is temporarily increased (from,to)", buffer.length, bufferN.length);

                buffer = bufferN;
                bufferOut = bufferOutN;
            }
            ValueCodec.writeChunked(bufferOut, msg, chunkSize);
        }

        // Callers must use the returned writer, because it may wrap a new array.
        return bufferOut;
    }


    /** Writes the buffered bytes to the stream and flushes it. */
    void flushBuffer(final OutputStream sink, final ByteArrayWriter bufferOut) throws IOException {

        final int pos = bufferOut.position();
        // An empty buffer skips both the write and the flush.
        if (pos == 0) {
            return;
        }

        sink.write(bufferOut.getBuffer().data, 0, pos);
        sink.flush();
    }

}

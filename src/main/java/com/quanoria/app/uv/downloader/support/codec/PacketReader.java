/*
 * Turns bytes from the transport stream into dispatched messages. readFrom copies what is
 * available into a receive buffer, parses headers through ValueCodec and the owner's stream table,
 * cuts chunk bodies, and lets the stream table join them into whole messages. Those go to
 * ValueCodec.readAndDispatch; when dispatch fails, the raw bytes are passed to the handler
 * instead. A header whose body has not fully arrived is kept between calls, so parsing resumes at
 * the body.
 */
package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.chunk.EncodedChunk;
import com.quanoria.app.uv.downloader.support.chunk.Frame;
import com.quanoria.app.uv.downloader.support.chunk.ByteArrayStream;
import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Complete packet reader.
 */
final class PacketReader implements ChunkSink {

    /**
     * Fixed buffer that rcvBuf and spareBuf start as and that spareBuf returns to after each
     * compaction, so an enlarged buffer is used only until the next compaction.
     */
    private final byte[]    buffer;

    /**
     * Buffer that is being filled. Unparsed bytes lie from rcvOffset for rcvLength bytes.
     */
    private byte[] rcvBuf;

    /**
     * Destination of the next compaction; readFrom may replace it with a larger array for a big
     * message.
     */
    private byte[] spareBuf;

    private int rcvOffset;

    private int rcvLength;

    /**
     * Header already parsed and consumed from the buffer whose body has not yet been cut; null
     * means the next bytes start a header.
     */
    private Frame   header;

    private SlidingWindow   window;

    final ChunkSession    owner;

    public PacketReader(final ChunkSession owner, final int bufferSize) {
        this.owner      = owner;
        this.rcvBuf     = null;
        this.spareBuf   = null;
        this.rcvOffset  = 0;
        this.rcvLength  = 0;
        this.header     = null;
        this.window     = null;
        this.buffer     = new byte[bufferSize];
        this.rcvBuf     = this.buffer;
        this.spareBuf   = this.buffer;
    }

    /**
     * A null argument clears the window; otherwise a new SlidingWindow is passed to every later
     * dispatch.
     */
    public void write(final byte[] window) {
        this.window = (window == null) ? null : new SlidingWindow(window);
    }

    /**
     * Returns false after a read or size error has been reported, and true once all reported bytes
     * have been read and every complete chunk has been processed.
     */
    public boolean readFrom(final InputStream in, int available) {
        while (available > 0) {
            try {
                if (this.rcvOffset + this.rcvLength + available >= rcvBuf.length) {
                    // Bytes that the spare buffer cannot hold are moved to the front of this one.
                    if (this.rcvLength > this.spareBuf.length) {
                        this.spareBuf = this.rcvBuf;
                    }
                    // System.arraycopy copies overlapping ranges correctly, so moving bytes to the
                    // front of the same array keeps them intact.
                    System.arraycopy(this.rcvBuf, this.rcvOffset, this.spareBuf, 0, this.rcvLength);
                    this.rcvOffset = 0;
                    this.rcvBuf = this.spareBuf;
                    this.spareBuf = this.buffer;
                }
                // Reads no more than the free tail of the buffer and no more than the caller
                // reported, so no bytes beyond that count are taken from the stream.
                final int read = in.read(rcvBuf, this.rcvOffset + this.rcvLength, Math.min(rcvBuf.length - this.rcvOffset - this.rcvLength, available));
                if (read < 0) {
                    throw new EOFException("The transport input stream ended before the bytes it reported");
                }
                this.rcvLength += read;
                available -= read;
            } catch (final Exception e) {
                this.owner.handler.onError("Failed to read bytes from the transport input stream", e);
                return false;
            }
            while (this.rcvLength > 0) {
                final int headerSize;
                final int eventSize;
                if (this.header == null) {
                    this.header = ValueCodec.parseHeader(this.rcvBuf, this.rcvOffset, this.rcvLength, this.owner.streamTable);
                    // Too few bytes for a complete header; the partial header stays in the buffer
                    // for the next call.
                    if (this.header == null) {
                        break;
                    }
                    headerSize = ValueCodec.encodedHeaderSize(this.header);
                    this.rcvOffset += headerSize;
                    this.rcvLength -= headerSize;
                }
                eventSize = this.owner.streamTable.indexOf(this.header);
                // An incomplete chunk body stays unconsumed; the code below only makes sure a
                // later call has room for it.
                if (this.rcvLength < eventSize) {
                    if (this.header.length > this.owner.maxBufferSize) {
                        this.owner.handler.onFault(3, "Packet size exceeds 'maxPacketSize'. Please review.", null);
                        // Such a packet gets no bigger buffer, so a chunk that fits in neither ends the reading.
                        if (eventSize > this.rcvBuf.length && eventSize > this.spareBuf.length) {
                            this.owner.handler.onError("Packet size exceeds 'maxPacketSize'", null);
                            return false;
                        }
                    } else {
                        // Growth allows for one and a half message lengths: a 10000-byte message
                        // gives 15000, and if both buffers are smaller the new spare buffer is
                        // 15000 plus the current buffer length, used at the next compaction.
                        final int size = 3 * this.header.length / 2;
                        if (size > this.rcvBuf.length && size > this.spareBuf.length) {
                            this.spareBuf = new byte[size + this.rcvBuf.length];
                            this.owner.handler.onLog("'rcvBufSize' is temporarily increased (from,to)", this.rcvBuf.length, this.spareBuf.length);
                        }
                    }
                    break;
                }
                {
                    // A chunk that is only part of its message is copied: the buffer may be compacted
                    // over it before the message is complete.
                    final EncodedChunk packet   = eventSize == this.header.length ? new ByteArrayStream(this.header, this.rcvBuf, this.rcvOffset, eventSize)
                            : new ByteArrayStream(this.header, Arrays.copyOfRange(this.rcvBuf, this.rcvOffset, this.rcvOffset + eventSize));

                    // Clearing the header means the next pass of the loop parses a fresh header.
                    this.header     = null;
                    this.rcvOffset += eventSize;
                    this.rcvLength -= eventSize;

                    if (this.owner.handler != null) {
                        this.owner.handler.onFrame(packet.frame);
                    }
                    final EncodedChunk   event   = this.owner.streamTable.apply(packet);

                    // The stream table returns null while later chunks of this message are still
                    // missing.
                    if (event == null) {
                        continue;
                    }
                    try {
                        if (ValueCodec.readAndDispatch(event, this.owner.handler, this.owner.encoderContext, this.owner.objectCreator, this.window) == null) {
                            throw new Exception("Unknown event");
                        }
                    } catch (final Exception e) {
                        final Frame f  = event.frame;
                        final int contentSize   = event.getLength();
                        // The copy starts with the message type byte followed by the payload. If
                        // writeTo fails, the bytes it did not write stay zero, because a new array
                        // is zero-filled.
                        final byte[] data       = new byte[1 + contentSize];

                        data[0] = (byte) f.messageType;

                        try {
                            event.writeTo(new ByteArrayWriter(data, 1), 0, contentSize);
                        } catch (final Exception ignore) {
                        }
                        this.owner.handler.onBytes(f.timestamp, f.messageType, f.messageStreamId, data, e);
                    }
                }
            }
        }
        return true;
    }
}

/*
 * Frames outgoing messages into chunks with compact headers, parses incoming chunk headers from a
 * byte array, and decodes or encodes the message bodies carried in them. Outgoing data goes
 * through writeChunked, writeChunkLimited or writeChunkedBuffered; each calls writeFrameHeader
 * before every slice and switches the shared Frame to format 3 after writing the slice at offset
 * 0. Incoming headers are parsed by parseHeader against a per-channel cache of earlier frames.
 * Complete messages go through readAndDispatch, which decodes the body by message type and hands
 * the result to a SessionListener. Readers and writers come in matching pairs, and the entry
 * points clear selected slots of the EncoderContext before each message is read or encoded.
 */
package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.amf.AmfWriter;
import com.quanoria.app.uv.downloader.support.chunk.EncodedChunk;
import com.quanoria.app.uv.downloader.support.chunk.Frame;
import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import com.quanoria.app.uv.downloader.support.io.BoundedInputStream;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import com.quanoria.app.uv.downloader.support.io.NumberReader;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.message.HeaderInfo;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;
import com.quanoria.app.uv.downloader.support.message.SharedObjectRequest;
import com.quanoria.app.uv.downloader.support.protocol.SessionListener;
import com.quanoria.app.uv.downloader.support.model.EncoderContext;
import com.quanoria.app.uv.downloader.support.serialization.MessageEncoder;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;
import com.quanoria.app.uv.downloader.support.serialization.ValueReader;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes chunk headers and message bodies.
 */
public final class ValueCodec {

    /**
     * Returns the fixed chunk header size for a 2-bit format value, before any extra channel-id
     * bytes or extended timestamp. 12 is 1 first byte + 3 timestamp + 3 length + 1 type + 4
     * message stream id. 8 drops the stream id, 4 keeps only the timestamp, and 1 is the first
     * byte alone. Values outside 0–3 give 0.
     */
    public static final int baseHeaderSize(int headerType) {
        switch (headerType) {
            case 0:
                return 12;
            case 1:
                return 8;
            case 2:
                return 4;
            case 3:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Adds the extra bytes needed for the channel id. It accepts either the raw 6-bit field from
     * the first byte, where 0 means one more byte and 1 means two more, or a full channel id,
     * where 64–319 need one byte and 320 and up need two. Examples: headerSize(0, 70) = 12 + 1 =
     * 13; headerSize(3, 400) = 1 + 2 = 3; headerSize(1, 5) = 8.
     */
    public static final int headerSize(int headerType, int stream) {
        int size = baseHeaderSize(headerType);
        if (stream < 64) {
            size += stream == 0 ? 1 : stream == 1 ? 2 : 0;
        } else if (stream < 320) {
            size += 1;
        } else {
            size += 2;
        }
        return size;
    }

    public static final int encodedHeaderSize(final Frame header) {
        int n = headerSize(header.format, header.channelId);
        // The 4-byte extended timestamp follows whenever the timestamp does not fit below the
        // 24-bit maximum 16777215. That value itself also counts, matching writeFrameHeader, which
        // writes the clamped field as 16777215.
        if (header.timestamp >= 16777215) {
            n += 4;
        }
        return n;
    }

    /**
     * Caps a requested byte count at the frame's message length; length 300 with size 128 gives
     * 128.
     */
    public static final int minLength(final Frame header, final int size) {
        return Math.min(header.length, size);
    }

    /**
     * Writes one chunk header for header and returns its size in bytes. Every format writes the
     * first byte, formats 0–2 add the 3-byte timestamp, formats 0–1 add the 3-byte length and the
     * type byte, and format 0 adds the 4-byte message stream id. Example: channel 3, format 0,
     * timestamp 1000 writes 12 bytes; the same frame with timestamp 20000000 writes 16.
     */
    public static int writeFrameHeader(final OutputStream os, Frame header) throws IOException {
        int n = 0;
        int format = header.format;
        int channelId = header.channelId;
        // Timestamps at or above 16777215 are clamped to fit the 3-byte field; the clamped value
        // then tells the check below to append the full value.
        int timestamp = header.timestamp > 16777215 ? 16777215 : header.timestamp;
        // The low 6 bits of the first byte carry channel ids up to 63 directly. The values 0 and 1
        // in those bits mean one or two extra bytes holding channelId - 64. Channel 70 is written
        // as low bits 0 and a byte 6; channel 400 as low bits 1 and the 16-bit value 336.
        if (channelId < 64) {
            os.write((format << 6) + channelId);
        } else if (channelId < 320) {
            os.write((format << 6) + 0);
            os.write(channelId - 64);
        } else {
            os.write((format << 6) + 1);
            NumberReader.writeInt16(os, channelId - 64, false);
        }
        if (format < 3) {
            NumberReader.writeInt24(os, timestamp);
        }
        if (format < 2) {
            NumberReader.writeInt24(os, header.length);
            os.write(header.messageType);
        }
        if (format < 1) {
            NumberReader.writeInt32(os, header.messageStreamId, false);
        }
        n += headerSize(format, channelId);
        // Written after the message header for any format, including format 3, whenever the
        // timestamp was clamped; n then counts the 4 extra bytes, as encodedHeaderSize does.
        if (timestamp == 16777215) {
            NumberReader.writeInt32(os, header.timestamp, true);
            n += 4;
        }
        return n;
    }

    /**
     * Splits one message into chunks of at most chunkSize bytes, each preceded by a header. The
     * first chunk uses the frame's own format, and later chunks use format 3 with only the short
     * header. Example: length 300 with chunkSize 128 writes slices at offsets 0, 128 and 256 of
     * 128, 128 and 44 bytes. chunk.frame is changed in place: its length is set, and its format is
     * still 3 after return.
     */
    public static void writeChunked(final OutputStream os,
            EncodedChunk chunk, int chunkSize) throws IOException {
        int length = chunk.getLength();
        Frame header = chunk.frame;
        // The length comes from the whole encoded body, so format 0 and 1 headers announce the
        // full message size rather than the size of one slice.
        header.length = length;
        for (int offset = 0; offset < length; offset += chunkSize) {
            writeFrameHeader(os, header);
            chunk.writeTo(os,
                offset,
                Math.min(length - offset, chunkSize));
            if (offset == 0) {
                header.format = 3;
            }
        }
        os.flush();
    }

    /**
     * Writes at most packetBudget chunks from offset and returns the offset to resume from, or -1
     * once the whole message is out. Example: length 300, chunkSize 128 and budget 2 from offset 0
     * write slices 0 and 128 and return 256; a second call from 256 writes the last 44 bytes and
     * returns -1. Only the call that writes offset 0 sets the format to 3, so later calls depend
     * on it. A budget of 0 writes nothing and returns offset, or -1 if offset is already at or
     * past length.
     */
    public static int writeChunkLimited(final OutputStream os,
            EncodedChunk chunk, int offset, int packetBudget, int chunkSize) throws IOException {
        int length = chunk.getLength();
        Frame header = chunk.frame;
        header.length = length;
        int count = 0;
        for (; offset < length && count < packetBudget; offset += chunkSize, ++count) {
            writeFrameHeader(os, header);
            chunk.writeTo(os,
                offset,
                Math.min(length - offset, chunkSize));
            if (offset == 0) {
                header.format = 3;
            }
        }
        os.flush();
        return offset < length ? offset : -1;
    }

    /**
     * Works like writeChunked but collects chunks in buffer and sends them to os in batches. The
     * bytes sent are read straight from buffer, so the ByteArrayWriter is expected to write into
     * that array. The first header and slice are written before any space check.
     */
    public static void writeChunkedBuffered(final OutputStream os,
            EncodedChunk chunk, int chunkSize, byte[] buffer) throws IOException {
        int length = chunk.getLength();
        Frame header = chunk.frame;
        header.length = length;
        ByteArrayWriter out = new ByteArrayWriter(buffer);
        for (int offset = 0; offset < length; offset += chunkSize) {
            writeFrameHeader(out, header);
            chunk.writeTo(out,
                offset,
                Math.min(length - offset, chunkSize));
            if (offset == 0) {
                header.format = 3;
            }
            // Flushes when the space left could not hold another two chunk sizes, a margin for the
            // next slice plus its header as long as a header is no longer than chunkSize. With a
            // 4096-byte buffer and chunkSize 128, a batch is sent once more than 3840 bytes are
            // buffered. A buffer smaller than twice chunkSize flushes after every chunk.
            if (out.getCount() + chunkSize + chunkSize > buffer.length) {
                os.write(buffer, 0, out.getCount());
                os.flush();
                // A fresh writer starts filling the same array again, since its previous contents
                // have just been sent.
                out = new ByteArrayWriter(buffer);
            }
        }
        // Sends what the last batch left, and writes nothing if the final chunk already triggered
        // a flush.
        if (out.getCount() > 0) {
            os.write(buffer, 0, out.getCount());
        }
        os.flush();
    }

    /**
     * Turns the low 6 bits of a chunk's first byte into a channel id, reading the extra bytes for
     * the 0 and 1 escapes. Example: bits 0 followed by byte 10 give 74; any value 2–63 is the
     * channel id itself.
     */
    public static int readChannelId(InputStream is, int channelBits) throws IOException {
        switch (channelBits) {
            case 0:
                return 64 + is.read();
            case 1:
                return 64 + NumberReader.readInt16(is, false);
            default:
                return channelBits;
        }
    }

    /**
     * Parses one chunk header from data at offset. It returns null when available is smaller than
     * the header needs, so the caller can wait for more input. store supplies the previous frame
     * on the same channel for the compressed formats. Fields are big-endian except the message
     * stream id and the 2-byte channel escape, which are read low byte first.
     */
    public static Frame parseHeader(final byte[] data,
            int offset, int available, final IndexedCache store) {
        int firstByte = 0xFF & data[offset];
        int format = 0xFF & (firstByte >> 6);
        int streamId = firstByte & 63;
        // The size is computed from the raw 6-bit field, so the escapes 0 and 1 already count
        // their one or two channel bytes before anything past the first byte is read.
        int headerSize = headerSize(format, streamId);
        if (available < headerSize) {
            return null;
        }
        switch (streamId) {
            case 0:
                streamId = 64 + (0xFF & data[++offset]);
                break;
            case 1:
                // Two-byte escape, low byte first: bytes 0x10 0x01 give 64 + 16 + 256 = 336.
                streamId = 64 + (0xFF & data[++offset]) + ((0xFF & data[++offset]) << 8);
                break;
        }
        Frame existing = store.get(streamId);
        Frame header;

        // Format 3 carries no fields. The cached frame for the channel is reused as the same
        // object with its format set to 3, or a bare frame is made for a channel not seen before.
        // The method returns here, before the extended-timestamp check below.
        if (format == 3) {
            if (existing == null) {
                header = new Frame(streamId);
            } else {
                header = existing;
                header.format = format;
            }
            return header;
        } else {
            // From here offset points at the last byte consumed, so each ++offset reads the next
            // field. The 3-byte timestamp is big-endian: 00 03 E8 gives 1000.
            int timestampDelta = ((0xFF & data[++offset]) << 16)
                    + ((0xFF & data[++offset]) << 8)
                    + ((0xFF & data[++offset]) << 0);
            // Format 2 has only the timestamp; when a cached frame exists, it is passed to the
            // constructor along with the timestamp.
            if (format == 2) {
                if (existing == null) {
                    header = new Frame(streamId, timestampDelta);
                } else {
                    header = new Frame(streamId, timestampDelta, existing);
                }
            } else {
                int length = ((0xFF & data[++offset]) << 16)
                        + ((0xFF & data[++offset]) << 8)
                        + ((0xFF & data[++offset]) << 0);
                byte typeId = (byte) (0xFF & data[++offset]);
                if (format == 1) {
                    if (existing == null) {
                        header = new Frame(streamId, timestampDelta, length, typeId);
                    } else {
                        header = new Frame(streamId, timestampDelta, length, typeId, existing);
                    }
                } else {
                    // The message stream id is little-endian: 01 00 00 00 gives 1.
                    int messageStreamId = ((0xFF & data[++offset]) << 0)
                            + ((0xFF & data[++offset]) << 8)
                            + ((0xFF & data[++offset]) << 16)
                            + ((0xFF & data[++offset]) << 24);
                    header = new Frame(streamId, timestampDelta, length, typeId, messageStreamId);
                }
            }
        }
        // When header.timestamp equals 16777215, 4 more bytes hold the real value. They must also
        // be available, or null is returned. They are read big-endian and replace
        // header.timestamp.
        if (header.timestamp == 16777215) {
            if (available < headerSize + 4) {
                return null;
            }
            header.timestamp =
                    ((0xFF & data[++offset]) << 24)
                    + ((0xFF & data[++offset]) << 16)
                    + ((0xFF & data[++offset]) << 8)
                    + ((0xFF & data[++offset]) << 0)
                    ;
        }
        return header;
    }

    /**
     * Decodes one complete message by its type, reports it to sink, and returns the decoded value.
     * Numeric control messages return an Integer; every other handled type returns the decoded
     * object. Each case calls the sink method named for that message with the frame timestamp, and
     * the media and data cases also pass the message stream id. Types not listed, 0x07 among them,
     * return null and call nothing.
     */
    public static Object readAndDispatch(EncodedChunk chunk,
            SessionListener sink, EncoderContext context, ObjectCreator creator, SlidingWindow slidingWindow) throws IOException {
        // Slots 0–3 of the context are cleared first, so each message is read with those slots
        // freshly cleared; a null context is allowed.
        clearReadTables(context);
        Frame frame = chunk.frame;
        int streamId = frame.messageStreamId;
        int length = chunk.getLength();
        InputStream is = chunk.getInputStream();
        switch (frame.messageType) {
            case 0x01:
                int dataChunkSize = NumberReader.readInt32(is);
                sink.onChunkSize(frame.timestamp, dataChunkSize);
                return dataChunkSize;

            case 0x02:
                int abortedChannelId = NumberReader.readInt32(is);
                sink.onAbort(frame.timestamp, abortedChannelId);
                return abortedChannelId;

            case 0x03:
                int bytesReadAck = NumberReader.readInt32(is);
                sink.onAcknowledgement(frame.timestamp, bytesReadAck);
                return bytesReadAck;

            case 0x04:
                HeaderInfo userControlMessage = readTypedValue(is, length);
                sink.onUserControl(frame.timestamp, userControlMessage);
                return userControlMessage;
            case 0x05:
                int serverBandwidth = NumberReader.readInt32(is);
                sink.onWindowAckSize(frame.timestamp, serverBandwidth);
                return serverBandwidth;
            case 0x06:
                int clientBandwidth = NumberReader.readInt32(is);
                sink.onPeerBandwidth(frame.timestamp, clientBandwidth);
                return clientBandwidth;

            // Media bodies are not decoded: the chunk is wrapped as a stream and, when
            // slidingWindow is given, passed through it first.
            case 0x08:
            {
                MediaData audio = wrapStream(chunk, slidingWindow);
                sink.onAudio(frame.timestamp, streamId, audio);
                return audio;
            }
            case 0x09:
            {
                MediaData video = wrapStream(chunk, slidingWindow);
                sink.onVideo(frame.timestamp, streamId, video);
                return video;
            }
            // Like the readers for 0x10 and 0x11, readPrefixedMessage skips one leading byte.
            // After that byte, its first value is always taken as the name.
            case 0x0F:
                MethodCall flexStreamSend = readPrefixedMessage(is, context, creator);
                sink.onAmf3Data(frame.timestamp, streamId, flexStreamSend);
                return flexStreamSend;

            case 0x10:
                SharedObjectInfo flexSharedObject = readObjectAfterByte(is, context, creator);
                sink.onAmf3SharedObject(frame.timestamp, flexSharedObject);
                return flexSharedObject;

            case 0x11:
                MethodCall flexMessage = readTypedMessage(is, context, creator);
                sink.onAmf3Command(frame.timestamp, frame.messageStreamId, flexMessage);
                return flexMessage;

            case 0x12:
                MethodCall metaData = readMessage(is, context, creator);
                sink.onAmf0Data(frame.timestamp, streamId, metaData);
                return metaData;

            case 0x13:
                SharedObjectInfo sharedObject = readObject(is, context, creator);
                sink.onAmf0SharedObject(frame.timestamp, sharedObject);
                return sharedObject;

            case 0x14:
                MethodCall invoke = readTaggedMessage(is, context, creator);
                sink.onAmf0Command(frame.timestamp, streamId, invoke);
                return invoke;

            // Aggregate bodies are wrapped the same way as audio and video.
            case 0x16:
                MediaData stream = wrapStream(chunk, slidingWindow);
                sink.onAggregate(frame.timestamp, streamId, stream);
                return stream;

            default:
                return null;
        }
    }

    /**
     * Reads a 2-byte event code, then a body whose shape depends on the code. Code 0x1A has a
     * single byte, and 0x1B takes every byte still available as raw bytes. Other codes carry one
     * to three 4-byte values, counted from the message length: 6 = 2 + 4 gives one, 10 gives two,
     * and any other length, such as 14, gives three.
     */
    public static HeaderInfo readTypedValue(InputStream is, int length) throws IOException {
        int code = NumberReader.readShort(is);
        switch (code) {
            case 0x1A:
                int smallValue = is.read();
                return new HeaderInfo(code, smallValue);

            case 0x1B:
                // available() is taken as the number of bytes left in this message, so the stream
                // must end at the message boundary.
                byte rest[] = new byte[is.available()];
                is.read(rest);
                HeaderInfo header = new HeaderInfo(code, -1);
                header.bytes = rest;
                return header;

            default:
                int first = NumberReader.readInt32(is);
                if (length == 6) {
                    return new HeaderInfo(code, first);
                }
                int second = NumberReader.readInt32(is);
                if (length == 10) {
                    return new HeaderInfo(code, first, second);
                }
                int third = NumberReader.readInt32(is);
                return new HeaderInfo(code, first, second, third);
        }
    }

    /**
     * Writes the layout readTypedValue reads. A second value of -1 ends the body after the first
     * value, and a third of -1 ends it after two, so -1 is never sent in those slots. A 0x1B
     * header with null bytes writes only the code.
     */
    public static void writeHeader(OutputStream out, HeaderInfo header) throws IOException {
        NumberReader.writeShort(out, header.type);
        switch (header.type) {
            case 0x1A:
                out.write(header.first);
                break;

            case 0x1B:
                if (header.bytes != null) {
                    out.write(header.bytes);
                    break;
                }
                break;

            default:
                NumberReader.writeInt(out, header.first);
                if (header.second == -1) {
                    break;
                }
                NumberReader.writeInt(out, header.second);
                if (header.third == -1) {
                    break;
                }
                NumberReader.writeInt(out, header.third);
                break;
        }
    }

    /**
     * Wraps the stream in DataInputStream unless it already is a DataInput. DataInputStream reads
     * straight through without buffering, so is.available() still tells how many body bytes
     * remain.
     */
    public static MethodCall readMessage(InputStream is, final EncoderContext codecContext, final ObjectCreator creator) throws IOException {
        DataInput dis = is instanceof DataInput ? (DataInput) is : new DataInputStream(is);
        return readMessageBody(is, dis, codecContext, creator);
    }

    /**
     * Reads a message with no transaction id. A String first value is the name, and the next
     * value, if present, is the target; any other first value is itself the target, and the name
     * stays empty. The remaining values become the arguments: none gives null, one is stored as
     * itself, more become an Object[]. Example: a string, a map and two numbers give that name,
     * the map as target and an Object[2].
     */
    public static MethodCall readMessageBody(InputStream is, DataInput dis, final EncoderContext codecContext, final ObjectCreator creator) throws IOException {
        Object target = ValueReader.readValue(dis, codecContext, creator);
        String methodName = "";
        Object methodTarget = null;
        if (target instanceof String) {
            methodName = (String) target;
            if (is.available() > 0) {
                methodTarget = ValueReader.readValue(dis, codecContext, creator);
            }
        } else {
            methodTarget = target;
        }
        if (is.available() == 0) {
            return new MethodCall(methodName, methodTarget, null);
        }
        List params = new ArrayList(4);
        while (is.available() > 0) {
            params.add(ValueReader.readValue(dis, codecContext, creator));
        }
        Object args = params.size() == 1 ? params.get(0) : params.toArray();
        MethodCall metaData = new MethodCall(methodName, methodTarget, args);
        return metaData;
    }

    public static MethodCall readTaggedMessage(InputStream is, final EncoderContext codecContext, final ObjectCreator creator) throws IOException {
        DataInput dis = is instanceof DataInput ? (DataInput) is : new DataInputStream(is);
        return readTaggedMessageBody(is, dis, codecContext, creator);
    }

    /**
     * Reads the name, the transaction id and the target in that order, then the arguments as
     * readMessageBody does. The name is the first value's toString(), so a non-string first value
     * still yields a name. Reading ends when the stream reports no bytes left, so the stream must
     * be bounded to this message.
     */
    public static MethodCall readTaggedMessageBody(InputStream is, DataInput dis, final EncoderContext codecContext, final ObjectCreator creator) throws IOException {
        String methodName = ValueReader.readValue(dis, codecContext, creator).toString();
        int transactionId = intOrZero(ValueReader.readValue(dis, codecContext, creator));
        Object methodTarget = ValueReader.readValue(dis, codecContext, creator);
        if (is.available() == 0) {
            return new MethodCall(transactionId, methodName, methodTarget, null);
        }
        List arguments = new ArrayList();
        while (is.available() > 0) {
            arguments.add(ValueReader.readValue(dis, codecContext, creator));
        }
        Object args = arguments.size() == 1 ? arguments.get(0) : arguments.toArray();
        MethodCall invoke = new MethodCall(transactionId, methodName, methodTarget, args);
        return invoke;
    }

    /**
     * Writes the layout readTaggedMessageBody reads: name, transaction id, target, then each
     * element of an Object[] as its own value, or a single argument as one value. A one-argument
     * call reads back unchanged, while a one-element Object[] reads back as its element.
     */
    public static void writeMessage(DataOutput out, MethodCall meta, final EncoderContext amf0Context, final ObjectCreator creator) throws IOException {
        Object data = meta.name;
        MessageEncoder.writeValue(out, data, amf0Context, creator);
        data = meta.transactionId;
        MessageEncoder.writeValue(out, data, amf0Context, creator);
        data = meta.target;
        MessageEncoder.writeValue(out, data, amf0Context, creator);
        if (meta.arguments != null) {
            if (meta.arguments instanceof Object[]) {
                Object[] params = (Object[]) meta.arguments;
                for (Object object : params) {
                    MessageEncoder.writeValue(out, object, amf0Context, creator);
                }
            } else {
                data = meta.arguments;
                MessageEncoder.writeValue(out, data, amf0Context, creator);
            }
        }
    }

    /**
     * Same as writeMessage without the transaction id, matching the name-then-target order of
     * readMessageBody.
     */
    public static void writeMessageNoType(final DataOutput out,
            final MethodCall meta, final EncoderContext amf0Context, final ObjectCreator creator) throws IOException {
        Object data = meta.name;
        MessageEncoder.writeValue(out, data, amf0Context, creator);
        data = meta.target;
        MessageEncoder.writeValue(out, data, amf0Context, creator);
        if (meta.arguments != null) {
            if (meta.arguments instanceof Object[]) {
                Object[] params = (Object[]) meta.arguments;
                for (Object object : params) {
                    MessageEncoder.writeValue(out, object, amf0Context, creator);
                }
            } else {
                data = meta.arguments;
                MessageEncoder.writeValue(out, data, amf0Context, creator);
            }
        }
    }

    /**
     * Writes one leading 0 byte, which readTypedMessageBody skips. Then it writes the name,
     * transaction id and target through MessageEncoder and the arguments through AmfWriter, all
     * with the same context.
     */
    public static void writeMessageWithMarker(final DataOutput out,
            MethodCall meta, final EncoderContext amf3Context, final ObjectCreator creator) throws IOException {
        out.write(0);
        Object data = meta.name;
        MessageEncoder.writeValue(out, data, amf3Context, creator);
        data = meta.transactionId;
        MessageEncoder.writeValue(out, data, amf3Context, creator);
        data = meta.target;
        MessageEncoder.writeValue(out, data, amf3Context, creator);
        if (meta.arguments != null) {
            if (meta.arguments instanceof Object[]) {
                Object[] params = (Object[]) meta.arguments;
                for (Object object : params) {
                    AmfWriter.write(out, object, amf3Context, creator);
                }
            } else {
                data = meta.arguments;
                AmfWriter.write(out, data, amf3Context, creator);
            }
        }
    }

    /**
     * Writes a leading 0 byte, the name, the target only when it is not null, and then the
     * arguments even when they are null. readPrefixedMessageBody reads the same order after
     * skipping the byte.
     */
    public static void writeSimpleMessage(final DataOutput out,
            final MethodCall metaData, final EncoderContext amf3Context, final ObjectCreator creator) throws IOException {
        out.write(0);
        Object value = metaData.name;
        MessageEncoder.writeValue(out, value, amf3Context, creator);
        if (metaData.target != null) {
            AmfWriter.write(out, metaData.target, amf3Context, creator);
        }
        AmfWriter.write(out, metaData.arguments, amf3Context, creator);
    }

    public static SharedObjectInfo readObject(final InputStream is, final EncoderContext codecContext, final ObjectCreator creator) throws IOException {
        DataInput dis = is instanceof DataInput ? (DataInput) is : new DataInputStream(is);
        return readObjectEntries(is, dis, codecContext, creator);
    }

    /**
     * Reads a shared object message: a name, a version, a persistence flag stored as 2 for true,
     * and 4 skipped bytes, then events until the stream is empty. Each event is a type byte and a
     * 4-byte length. A zero length gives a request carrying only the type; otherwise the body is
     * read from a slice bounded to that length. Events are kept in stream order.
     */
    public static SharedObjectInfo readObjectEntries(InputStream is, DataInput dis,
            EncoderContext codecContext, final ObjectCreator creator) throws IOException {
        int headerLength;
        int headerType;
        String name = ValueReader.readString(dis);
        int version = dis.readInt();
        boolean persistent = dis.readInt() == 2 ? true : false;
        dis.skipBytes(4);
        SharedObjectInfo body = new SharedObjectInfo(name, version, persistent);
        String key = null;
        Object data = null;
        while (is.available() > 0) {
            headerType = dis.readByte();
            headerType &= 0xFF;
            // A type outside 1–11 ends parsing: the rest of the message is skipped, and the events
            // read so far are returned.
            if (headerType < 1 || headerType > 0xB) {
                int remaining = is.available();
                dis.skipBytes(remaining);
                return body;
            }
            headerLength = dis.readInt();
            if (headerLength == 0) {
                body.entries.add(new SharedObjectRequest(headerType));
                continue;
            }
            BoundedInputStream slice = new BoundedInputStream(is, headerLength);
            switch (headerType) {
                case 0x03:
                case 0x04:
                    key = ValueReader.readString(slice);
                    // An empty or missing key marks a body of several entries, each made of a
                    // discarded leading byte, a key and a value, collected into a Map. key becomes
                    // null, so writeObject later spreads the map back into one event per entry.
                    if (key == null || key.length() == 0) {
                        Map table = new HashMap();
                        while (slice.available() > 0) {
                            slice.read();
                            String entryKey = ValueReader.readString(slice);
                            Object entryValue = ValueReader.readValue(slice, codecContext, creator);
                            table.put(entryKey, entryValue);
                        }
                        key = null;
                        data = table;
                    } else {
                        data = ValueReader.readValue(slice, codecContext, creator);
                    }
                    break;
                case 0x05:
                case 0x09:
                case 0x0A:
                    key = ValueReader.readString(slice);
                    data = null;
                    break;
                // Type 6 has its key written as a typed value and cast to String, followed by any
                // number of values returned as an Object[].
                case 0x06:
                    key = (String) ValueReader.readValue(slice, codecContext, creator);
                    List values = new ArrayList(8);
                    while (slice.available() > 0) {
                        Object value = ValueReader.readValue(slice, codecContext, creator);
                        values.add(value);
                    }
                    data = values.toArray();
                    break;
                // Type 7 reads its key and value strings from dis rather than from the slice.
                case 0x07:
                    key = ValueReader.readString(dis);
                    data = ValueReader.readString(dis);
                    break;
                // The remaining types read a key and then, only if the slice still has bytes, a
                // value; otherwise data stays null.
                default:
                    key = ValueReader.readString(slice);
                    data = null;
                    if (slice.available() > 0) {
                        data = ValueReader.readValue(slice, codecContext, creator);
                    }
                    break;
            }
            SharedObjectRequest request = new SharedObjectRequest(headerType, key, data);
            body.entries.add(request);
        }
        return body;
    }

    /**
     * Writes a string with no type marker, such as the name of a shared object event.
     */
    public static void writeString(final DataOutput out, final String s) throws IOException {
        MessageEncoder.writeString(out, s);
    }

    /**
     * Writes one AMF0 value, such as the value of a shared object event.
     */
    public static void writeObject(final DataOutput out, final Object value, final EncoderContext amf0Context, final ObjectCreator creator) throws IOException {
        MessageEncoder.writeValue(out, value, amf0Context, creator);
    }

    /**
     * Writes the layout readObjectEntries reads: the name, the version, 2 or 0 for persistence,
     * and a 4-byte zero in place of the bytes the reader skips, then a type byte and a body for
     * each event. Types 1, 2, 8 and 11 are always written with length 0, so any key or value they
     * hold is dropped, and they read back as type-only requests. For every other type, the body
     * comes from a writer object chosen by type and passed to ByteArrayWriter.writeValue.
     */
    public static void writeObject(final ByteArrayWriter out,
            SharedObjectInfo so, final EncoderContext amf0Context, final ObjectCreator creator) throws IOException {
        MessageEncoder.writeString(out, so.name);
        out.writeInt(so.version);
        out.writeInt(so.persistent ? 2 : 0);
        out.writeInt(0);
        if (so.entries.isEmpty()) {
            return;
        }
        for (SharedObjectRequest ae : so.entries) {
            switch (ae.type) {
                case 0x01:
                case 0x02:
                case 0x08:
                case 0x0B:
                    out.write(ae.type);
                    out.writeInt(0);
                    break;
                case 0x03:
                case 0x04:
                    // A type 3 or 4 event with a null name holds a Map, as readObjectEntries
                    // builds it; each entry is written as a separate event of the same type.
                    if (ae.name == null) {
                        Map map = (Map) ae.value;
                        final Set<Map.Entry> entrySet = map.entrySet();
                        for (Map.Entry ye : entrySet) {
                            out.write(ae.type);
                            ByteArrayWriter.writeValue(out,
                                new MapEntryWriter(out, ye, amf0Context, creator));
                        }
                        break;
                    }
                    out.write(ae.type);
                    ByteArrayWriter.writeValue(out,
                            new ObjectValueWriter(out, ae, amf0Context, creator));
                    break;
                case 0x05:
                case 0x09:
                case 0x0A:
                    out.write(ae.type);
                    ByteArrayWriter.writeValue(out,
                            new NameWriter(out, ae));
                    break;
                case 0x06:
                    out.write(ae.type);
                    ByteArrayWriter.writeValue(out,
                            new ArrayValueWriter(out, ae, amf0Context, creator));
                    break;
                case 0x07:
                    out.write(ae.type);
                    ByteArrayWriter.writeValue(out,
                            new StringValueWriter(out, ae));
                    break;
                default:
                    out.write(ae.type);
                    ByteArrayWriter.writeValue(out,
                            new MetadataWriter(out, ae, amf0Context, creator));
                    break;
            }
        }
    }

    /**
     * Same layout as writeObject, with a leading 0 byte that readObjectAfterByteBody skips and
     * writer objects that take the AMF3 context.
     */
    public static void writeObjectWithMarker(final ByteArrayWriter out, SharedObjectInfo object,
            final EncoderContext amf3Context, final ObjectCreator creator) throws IOException {
        out.write(0);
        MessageEncoder.writeString(out, object.name);
        out.writeInt(object.version);
        out.writeInt(object.persistent ? 2 : 0);
        out.writeInt(0);
        if (object.entries.isEmpty()) {
            return;
        }
        for (SharedObjectRequest ae : object.entries) {
            switch (ae.type) {
                case 0x01:
                case 0x02:
                case 0x08:
                case 0x0B:
                    out.write(ae.type);
                    out.writeInt(0);
                    break;
                case 0x03:
                case 0x04:
                    if (ae.name == null) {
                        Map map = (Map) ae.value;
                        final Set<Map.Entry> entrySet = map.entrySet();
                        for (Map.Entry ye : entrySet) {
                            out.write(ae.type);
                            ByteArrayWriter.writeValue(out,
                                new Amf3MapEntryWriter(out, ye, amf3Context, creator));
                        }
                        break;
                    }
                    out.write(ae.type);
                    ByteArrayWriter.writeValue(out,
                            new EncodedValueWriter(out, ae, amf3Context, creator));
                    break;
                case 0x05:
                case 0x09:
                case 0x0A:
                    out.write(ae.type);
                    ByteArrayWriter.writeValue(out,
                            new NameWriter(out, ae));
                    break;
                case 0x06:
                    out.write(ae.type);
                    ByteArrayWriter.writeValue(out,
                            new ArrayFrameWriter(out, ae, amf3Context, creator));
                    break;
                case 0x07:
                    out.write(ae.type);
                    ByteArrayWriter.writeValue(out,
                            new StringFrameWriter(out, ae));
                    break;
                default:
                    out.write(ae.type);
                    ByteArrayWriter.writeValue(out,
                            new FrameWriter(out, ae, amf3Context, creator));
                    break;
            }
        }
    }

    public static MethodCall readTypedMessage(InputStream is, EncoderContext codecContext, ObjectCreator creator) throws IOException {
        DataInput dis = is instanceof DataInput ? (DataInput) is : new DataInputStream(is);
        return readTypedMessageBody(is, dis, codecContext, creator);
    }

    public static MethodCall readTypedMessageBody(InputStream is, DataInput dis, EncoderContext codecContext, ObjectCreator creator) throws IOException {
        // leading marker byte is skipped
        dis.readByte();
        // After the skipped byte, the layout matches readTaggedMessageBody: the name, the
        // transaction id through intOrZero, the target, then the arguments (one kept as is,
        // several as an Object[], none as null).
        String methodName = ValueReader.readValue(dis, codecContext, creator).toString();
        int transactionId = intOrZero(ValueReader.readValue(dis, codecContext, creator));
        Object methodTarget = ValueReader.readValue(dis, codecContext, creator);
        if (is.available() == 0) {
            return new MethodCall(transactionId, methodName, methodTarget, null);
        }
        List arguments = new ArrayList(8);
        while (is.available() > 0) {
            Object argument = ValueReader.readValue(dis, codecContext, creator);
            arguments.add(argument);
        }
        Object args = arguments.size() == 1 ? arguments.get(0) : arguments.toArray();
        MethodCall invoke = new MethodCall(transactionId, methodName, methodTarget, args);
        return invoke;
    }

    public static SharedObjectInfo readObjectAfterByte(InputStream is, EncoderContext codecContext, final ObjectCreator creator) throws IOException {
        DataInput dis = is instanceof DataInput ? (DataInput) is : new DataInputStream(is);
        return readObjectAfterByteBody(is, dis, codecContext, creator);
    }

    public static SharedObjectInfo readObjectAfterByteBody(InputStream is, DataInput dis, EncoderContext codecContext, final ObjectCreator creator) throws IOException {
        // leading marker byte is skipped
        is.read();
        // The rest follows the shared object layout of readObjectEntries. The byte is skipped
        // through is, which also advances dis, because dis is either is itself or an unbuffered
        // wrapper over it.
        SharedObjectInfo body = readObjectEntries(is, dis, codecContext, creator);
        return body;
    }

    public static MethodCall readPrefixedMessage(InputStream is, final EncoderContext codecContext, final ObjectCreator creator) throws IOException {
        DataInput dis = is instanceof DataInput ? (DataInput) is : new DataInputStream(is);
        return readPrefixedMessageBody(is, dis, codecContext, creator);
    }

    public static MethodCall readPrefixedMessageBody(InputStream is, DataInput dis, final EncoderContext codecContext, final ObjectCreator creator) throws IOException {
        // leading marker byte is skipped
        dis.readByte();
        // After the skipped byte, the first value is always taken as the name via toString() and
        // the second as the target; there is no transaction id.
        String methodName = ValueReader.readValue(dis, codecContext, creator).toString();
        Object methodTarget = ValueReader.readValue(dis, codecContext, creator);
        if (is.available() == 0) {
            return new MethodCall(methodName, methodTarget, null);
        }
        List arguments = new ArrayList(8);
        while (is.available() > 0) {
            arguments.add(ValueReader.readValue(dis, codecContext, creator));
        }
        Object args = arguments.size() == 1 ? arguments.get(0) : arguments.toArray();
        MethodCall invoke = new MethodCall(methodName, methodTarget, args);
        return invoke;
    }

    /**
     * Encodes meta into target's array and returns a ByteArray on target.data from target.offset
     * whose length is the number of bytes written. AMF0 mode clears slot 4 of the context and uses
     * writeMessage; any other mode clears slots 5–7 and uses writeMessageWithMarker with its
     * leading 0 byte.
     */
    public static ByteArray encodeMessageWithMode(ByteArray target,
            MethodCall meta, AmfVersion mode, final EncoderContext codecContext, final ObjectCreator creator) throws IOException {
        ByteArrayWriter out = new ByteArrayWriter(target);
        if (mode == AmfVersion.AMF0) {
            writeMessage(out, meta, clearAmf0WriteTable(codecContext), creator);
        } else {
            writeMessageWithMarker(out, meta, clearAmf3WriteTables(codecContext), creator);
        }
        return new ByteArray(target.data, target.offset, out.getCount());
    }

    /**
     * Encodes a message without a transaction id through writeMessageNoType, after clearing slot
     * 4.
     */
    public static ByteArray encodeMessage(ByteArray target,
            final MethodCall meta, EncoderContext codecContext, final ObjectCreator creator) throws IOException {
        ByteArrayWriter out = new ByteArrayWriter(target);
        writeMessageNoType(out, meta, clearAmf0WriteTable(codecContext), creator);
        return new ByteArray(target.data, target.offset, out.getCount());
    }

    /**
     * Encodes through writeSimpleMessage after clearing slots 5–7; the result covers only the
     * bytes just written.
     */
    public static ByteArray encodeMessageWithMarker(ByteArray ba,
            MethodCall metaData, EncoderContext codecContext, final ObjectCreator creator) throws IOException {
        ByteArrayWriter out = new ByteArrayWriter(ba);
        writeSimpleMessage(out, metaData, clearAmf3WriteTables(codecContext), creator);
        return new ByteArray(ba.data, ba.offset, out.getCount());
    }

    /**
     * Encodes a shared object, using writeObject for AMF0 and writeObjectWithMarker otherwise,
     * with the same slot clearing as encodeMessageWithMode.
     */
    public static ByteArray encodeObject(ByteArray ba,
            SharedObjectInfo object, AmfVersion mode, EncoderContext codecContext, final ObjectCreator creator) throws IOException {
        ByteArrayWriter out = new ByteArrayWriter(ba);
        if (mode == AmfVersion.AMF0) {
            writeObject(out, object, clearAmf0WriteTable(codecContext), creator);
        } else {
            writeObjectWithMarker(out, object, clearAmf3WriteTables(codecContext), creator);
        }
        return new ByteArray(ba.data, ba.offset, out.getCount());
    }

    /**
     * The class has only static methods, so no instances are made.
     */
    private ValueCodec() {
    }

    /**
     * Clears slots 0–3 before a message is read. It returns the same context, or null unchanged,
     * so callers can use it inline.
     */
    private static EncoderContext clearReadTables(EncoderContext codecContext) {
        if (codecContext != null) {
            codecContext.clear(0);
            codecContext.clear(1);
            codecContext.clear(2);
            codecContext.clear(3);
        }
        return codecContext;
    }

    /**
     * Clears slot 4 for the encode paths that write only through MessageEncoder; a null context
     * passes through.
     */
    private static EncoderContext clearAmf0WriteTable(EncoderContext codecContext) {
        if (codecContext != null) {
            codecContext.clear(4);
        }
        return codecContext;
    }

    /**
     * Clears slots 5–7 for the encode paths that start with a 0 byte and also write through
     * AmfWriter.
     */
    private static EncoderContext clearAmf3WriteTables(EncoderContext codecContext) {
        if (codecContext != null) {
            codecContext.clear(5);
            codecContext.clear(6);
            codecContext.clear(7);
        }
        return codecContext;
    }

    /**
     * Builds a ChunkMessageStream over the chunk's body. With no sliding window it is returned as
     * is; otherwise the result of the window's process call is returned instead.
     */
    private static MediaData wrapStream(EncodedChunk chunk, SlidingWindow slidingWindow) throws IOException {
        ChunkMessageStream mediaStream = new ChunkMessageStream(chunk);
        return slidingWindow == null ? mediaStream : slidingWindow.process(mediaStream);
    }

    /**
     * Turns a decoded transaction id into an int: null gives 0, and any Number is truncated, so
     * 3.0 gives 3. Any other type throws ClassCastException.
     */
    private static int intOrZero(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }
}

/*
 * Reads and writes chunk message headers and small fixed-size header records. A header starts with
 * one byte whose top two bits give the header type and whose low six bits lead to the channel id.
 * readMessage reads every field for type 0 and fewer for types 1 to 3, taking the rest from a
 * previous frame that tryReadMessage and readCachedMessage look up in an IndexedCache.
 * writeChunked splits one payload into chunks, writeMessage writes a header plus a whole body, and
 * readPacket and writePacket handle 6, 10 or 14 byte records.
 */
package com.quanoria.app.uv.downloader.support.codec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.quanoria.app.uv.downloader.support.chunk.EncodedChunk;
import com.quanoria.app.uv.downloader.support.chunk.Frame;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.io.NumberReader;
import com.quanoria.app.uv.downloader.support.message.HeaderInfo;
import com.quanoria.app.uv.downloader.support.protocol.NullSessionListener;
import com.quanoria.app.uv.downloader.support.serialization.AmfEncoder;
import com.quanoria.app.uv.downloader.support.serialization.DefaultObjectCreator;

public final class HeaderCodec {

    public static int encodedLength(final Frame frame) {
        return ValueCodec.encodedHeaderSize(frame) + frame.length;
    }

    public static Frame read(final InputStream in) throws IOException {
        int b = in.read();
        // The top two bits give the header type, e.g. 0x43 gives type 1 and low bits 3 for
        // readChannelId; no previous frame is passed, so types 1 to 3 build frames from only the
        // fields they carry.
        return readMessage(in, b >> 6 & 0xFF, ValueCodec.readChannelId(in, b & 0x3F), null);
    }

    public static int writeChunked(final OutputStream out, final Frame frame, final ByteArray chunk, final int maxChunkSize) throws IOException {
        int sentBytes = 0;
        int pos = chunk.offset;
        while (pos < chunk.offset + chunk.length) {
            sentBytes += ValueCodec.writeFrameHeader(out, frame);
            // Each pass writes a header, then at most maxChunkSize bytes; e.g. 300 bytes at
            // maxChunkSize 128 go out as 128, 128 and 44 behind three headers, and the result
            // counts the header bytes too. maxChunkSize must be positive, or pos never advances.
            final int bytesToWrite = Math.min(chunk.offset + chunk.length - pos, maxChunkSize);
            out.write(chunk.data, pos, bytesToWrite);
            sentBytes += bytesToWrite;
            // chunks after the first one use the short header type 3
            if (pos == chunk.offset) {
                // This changes the caller's frame, which keeps format 3 after the call.
                frame.format = 3;
            }
            pos += maxChunkSize;
        }
        // Runs even for an empty chunk, which then returns 0.
        out.flush();
        return sentBytes;
    }

    public static int writeMessage(OutputStream out, EncodedChunk msg) throws IOException {
        int written = 0;
        written += ValueCodec.writeFrameHeader(out, msg.frame);
        written += msg.writeTo(out, 0, msg.getLength());
        out.flush();
        return written;
    }

    public static Frame readMessage(final InputStream in, final int headerType, final int channelId, final Frame prevFrame) throws IOException {
        // the smaller the header, the more fields are taken from the previous frame
        if (headerType == 3) {
            return prevFrame == null ? new Frame(channelId) : prevFrame;
        }
        final int timestamp = NumberReader.readMedium(in);
        if (headerType == 2) {
            return prevFrame == null ? new Frame(channelId, timestamp) : new Frame(channelId, timestamp, prevFrame);
        }
        final int length = NumberReader.readMedium(in);
        final byte type = (byte)in.read();
        if (headerType == 1) {
            return prevFrame == null ? new Frame(channelId, timestamp, length, type) : new Frame(channelId, timestamp, length, type, prevFrame);
        }
        // Only type 0 gets this far; it carries every field, so no previous frame is used.
        final int messageStreamId = NumberReader.readInt32(in, false);
        return new Frame(channelId, timestamp, length, type, messageStreamId);
    }

    public static Frame tryReadMessage(final InputStream in, final IndexedCache channels) throws IOException {
        final int b = in.read();
        final int type = b >> 6 & 0xFF;
        final int channelId = b & 0x3F;
        // The first byte is already consumed when this returns null, so a caller that retries
        // later will not see it again.
        if (in.available() < ValueCodec.headerSize(type, channelId) - 1) {
            return null;
        }
        final int offset = ValueCodec.readChannelId(in, channelId);
        return readMessage(in, type, offset, channels.get(offset));
    }

    /**
     * The previous frame is the channel's last outgoing header, which the cache keeps after this
     * call.
     */
    public static Frame readCachedMessage(final InputStream in, final IndexedCache channels) throws IOException {
        final int header = in.read();
        final int headerType = header >> 6 & 0xFF;
        final int channelId = ValueCodec.readChannelId(in, header & 0x3F);
        return readMessage(in, headerType, channelId, channels.getLastOutgoing(channelId));
    }

    public static Object decode(final EncodedChunk frame) throws IOException {
        // Decodes outside any session, using a no-op listener and a fresh encoder and object
        // creator for this one frame.
        return ValueCodec.readAndDispatch(frame, new NullSessionListener(), new AmfEncoder(), new DefaultObjectCreator(), null);
    }

    public static HeaderInfo readPacket(DataInput in, int headerSize) throws IOException {
        int channelId = in.readUnsignedShort();
        int firstValue = in.readInt();
        // readUnsignedShort takes 2 bytes and each readInt takes 4, so size 6 holds the id and one
        // value and 10 holds two; any other size reads all three, 14 bytes in all.
        if (headerSize == 6) {
            return new HeaderInfo(channelId, firstValue);
        }
        int secondValue = in.readInt();
        if (headerSize == 10) {
            return new HeaderInfo(channelId, firstValue, secondValue);
        }
        int thirdValue = in.readInt();
        return new HeaderInfo(channelId, firstValue, secondValue, thirdValue);
    }

    /**
     * A -1 marks where the fields stop, giving the 6, 10 or 14 byte layouts that readPacket reads;
     * when second is -1, third is never written.
     */
    public static void writePacket(DataOutput out, HeaderInfo info) throws IOException {
        out.writeShort(info.type);
        out.writeInt(info.first);
        if (info.second == -1) {
            return;
        }
        out.writeInt(info.second);
        if (info.third == -1) {
            return;
        }
        out.writeInt(info.third);
    }

    private HeaderCodec() {
    }
}

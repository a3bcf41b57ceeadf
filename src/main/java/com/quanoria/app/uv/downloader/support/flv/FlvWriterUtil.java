package com.quanoria.app.uv.downloader.support.flv;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the FLV file header and the tag framing: an 11-byte tag header (type, data
 * size, timestamp, stream id 0) before the data, and the tag's size after it.
 */
public final class FlvWriterUtil
{
    /**
     * Writes the file header ("FLV", version 1, flags, header size 9) and PreviousTagSize0.
     */
    public static void writeHeader(final OutputStream out, final WriteOptions options) throws IOException
    {
        out.write(new byte[] { 'F', 'L', 'V', 1, (byte) ((options.audio ? 4 : 0) | (options.video ? 1 : 0)) });
        writeInt(out, 9);
        writeInt(out, 0);
    }

    /**
     * Writes a tag header; the timestamp's bits 24-31 go in the extended byte.
     */
    public static void writeTagHeader(final OutputStream out, final int type, final long timestamp, final int dataSize) throws IOException
    {
        out.write(new byte[] { (byte) type,
            (byte) (dataSize >> 16), (byte) (dataSize >> 8), (byte) dataSize,
            (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp, (byte) (timestamp >> 24),
            0, 0, 0 });
    }

    /**
     * Writes the size of the tag just written: its data size plus the 11 header bytes.
     */
    public static void writePreviousTagSize(final OutputStream out, final int dataSize) throws IOException
    {
        writeInt(out, dataSize + 11);
    }

    /**
     * Reads the file header and PreviousTagSize0, leaving the stream at the first tag.
     */
    public static void readHeader(final InputStream in) throws IOException
    {
        final DataInputStream din = new DataInputStream(in);
        final byte[] signature = new byte[5];
        din.readFully(signature);
        if (signature[0] != 'F' || signature[1] != 'L' || signature[2] != 'V')
        {
            throw new IOException("Not an FLV file");
        }
        din.skipBytes(din.readInt() - 9);
        din.readInt();
    }

    /**
     * Reads one tag and hands its data to the handler, then skips its size.
     *
     * @return false when no complete tag header is available
     */
    public static boolean readTag(final InputStream in, final TagHandler handler) throws IOException
    {
        if (in.available() < 11)
        {
            return false;
        }
        final DataInputStream din = new DataInputStream(in);
        final byte[] header = new byte[11];
        din.readFully(header);
        final int size = ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
        final long timestamp = ((header[4] & 0xFF) << 16) | ((header[5] & 0xFF) << 8) | (header[6] & 0xFF) | ((long) (header[7] & 0xFF) << 24);
        handler.onTag(header[0] & 0x1F, size, timestamp, in);
        din.readInt();
        return true;
    }

    private static void writeInt(final OutputStream out, final int value) throws IOException
    {
        out.write(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value });
    }

    private FlvWriterUtil()
    {
    }
}

package com.quanoria.app.uv.downloader.support.throttle;

import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.io.ByteArrayInputStream;
import com.quanoria.app.uv.downloader.support.media.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Media data chunk backed by a byte array buffer.
 * 
 */
public final class ByteMediaData extends MediaData {

    private static final long serialVersionUID = 1;

    /**
     * A byte array buffer containing data.
     */
    public final ByteArray buffer;

    /**
     * Constructor for new data chunk.
     * 
     * @param sent delta to the previous chunk
     * @param buffer a byte array buffer containing data
     */
    public ByteMediaData(int sent, ByteArray buffer) {
        // Length stays -1 here; Session later sets it to the accumulated position.
        super(sent);

        this.buffer = buffer;
    }

    /**
     * Constructor for new data chunk.
     * 
     * @param sent delta to the previous chunk
     * @param buffer a byte array buffer containing data
     */
    public ByteMediaData(int sent, byte[] buffer) {
        this(sent, new ByteArray(buffer));
    }

    /**
     * Constructor for new data chunk.
     * 
     * @param sent delta to the previous chunk
     * @param length position of the chunk
     * @param buffer a byte array buffer containing data
     */
    public ByteMediaData(int sent, long length, ByteArray buffer) {
        super(sent, length);

        this.buffer = buffer;
    }

    /**
     * Constructor for new data chunk.
     * 
     * @param buffer a byte array buffer containing data
     */
    public ByteMediaData(ByteArray buffer) {
        // Sent and length are both 0, so isComplete reports true.
        this(0, 0, buffer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        return buffer.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFirstByte() {
        // Returns the byte at the buffer's offset widened with its sign, so the value lies in
        // -128..127.
        return buffer.data[buffer.offset];
    }

    /** {@inheritDoc} */
    @Override
    public InputStream openStream() {
        return new ByteArrayInputStream(buffer);
    }

    /** {@inheritDoc} */
    @Override
    public int writeTo(OutputStream output, int off, int length) throws IOException {
        // With a buffer length of 100, off 30 and length 100, count is 70; the write is bounded by
        // the data left after off.
        int count = Math.min(buffer.length - off, length); // is not greater than size

        output.write(buffer.data, buffer.offset + off, count);

        return count;
    }

}

package com.quanoria.app.uv.downloader.support.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Media data chunk abstraction.
 * 
 */
public abstract class MediaData implements Serializable {

    private static final long serialVersionUID = 1;
    /*
     * Both fields start at -1 when no constructor argument sets them, so a chunk made with the
     * no-argument constructor reports isComplete as true.
     */
    /**
     * Delta to the previous chunk of the same stream.
     */
    public int sent = -1;
    /**
     * Position of the chunk in its stream.
     */
    public long length = -1;

    /**
     * Constructor for new data chunk.
     */
    public MediaData() {
        super();
    }

    /**
     * Constructor for new data chunk.
     * 
     * @param sent
     *            delta to the previous chunk
     */
    public MediaData(int sent) {
        super();

        // Only the delta is set here; length stays -1 until Session overwrites it with the
        // accumulated position.
        this.sent = sent;
    }

    /**
     * Constructor for new data chunk.
     * 
     * @param sent
     *            delta to the previous chunk
     * @param length
     *            position of the chunk
     */
    public MediaData(int sent, long length) {
        super();

        this.sent = sent;
        this.length = length;
    }

    /**
     * Checks whether the delta equals the position.
     * 
     * @return <code>true</code> if delta and position are equal, otherwise - <code>false</code>
     */
    public boolean isComplete() {
        // Plain equality of the two numbers, so -1 and -1, or 0 and 0, both count as complete.
        return sent == length;
    }

    /**
     * Returns the size of data in buffer.
     * 
     * @return number of bytes
     */
    public abstract int getSize();

    /**
     * Returns the first data byte of the chunk.
     * 
     * @return first data byte
     */
    public abstract int getFirstByte();

    /**
     * Returns input stream object representing given media chunk.
     * 
     * @return input stream
     */
    public abstract InputStream openStream();

    /**
     * Writes from this chunk down the output data sink of proper length.
     * 
     * @param stream
     *            output data sink
     * @param off
     *            offset into this chunk buffer
     * @param length
     *            data size to write
     * @return number of data successfully written
     * @throws IOException
     *             if some problem with output stream raised
     */
    public abstract int writeTo(OutputStream stream, int off, int length) throws IOException;

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Calls getSize, so a subclass must be able to report its size as soon as it is
        // constructed.
        return "MediaData [" + getSize() + " " + sent + " " + length + "]";
    }

}

package com.quanoria.app.uv.downloader.support.throttle;

import com.quanoria.app.uv.downloader.support.media.MediaData;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Media data chunk snapshot abstraction.
 * 
 */
public final class MediaDataSnapshot extends MediaData implements Serializable {

    private static final long serialVersionUID = 1;

    private int size = 0;
    private int count = 0;

    /**
     * Constructor for new data chunk.
     */
    public MediaDataSnapshot() {
        super();
    }

    /**
     * Constructor for new data chunk.
     * 
     * @param media media data
     */
    public MediaDataSnapshot(MediaData media) {
        // Copies only the four numbers, not the chunk's bytes, which is why openStream and writeTo
        // below throw.
        this(media.sent, media.length, media.getSize(), media.getFirstByte());
    }

    /**
     * Constructor for new data chunk.
     * 
     * @param sent delta to the previous chunk
     * @param length position of the chunk
     * @param size data size
     * @param count first data byte
     */
    public MediaDataSnapshot(int sent, long length, int size, int count) {
        super(sent, length);

        this.size = size;
        this.count = count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFirstByte() {
        return count;
    }

    /** {@inheritDoc} */
    @Override
    public InputStream openStream() {
        // No bytes are held, so there is nothing to stream.
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public int writeTo(OutputStream output, int off, int length) {
        throw new UnsupportedOperationException();
    }

}

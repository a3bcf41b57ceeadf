package com.quanoria.app.uv.downloader.support.throttle;

import com.quanoria.app.uv.downloader.support.media.Source;

import java.io.File;

/**
 * Base class for file-based media source.
 * 
 */
public abstract class FileMediaSource implements Source {

    /**
     * Source file.
     */
    private File file = null;

    /**
     * Constructor for file media source.
     * 
     * @param file
     *            source file
     */
    public FileMediaSource(File file) {
        super();

        this.file = file;
    }

    /** {@inheritDoc} */
    public Object getSource() {
        return file;
    }

    /** {@inheritDoc} */
    public void close() {
        // After this getSource returns null.
        file = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Uses the file, so after close this gives "null".
        return String.valueOf(getSource());
    }

}

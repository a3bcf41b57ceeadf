package com.quanoria.app.uv.downloader.support.throttle;

import com.quanoria.app.uv.downloader.support.flv.FlvWriterUtil;
import com.quanoria.app.uv.downloader.support.media.ProgressListener;
import com.quanoria.app.uv.downloader.support.media.Source;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Streams media from FLV file.
 * 
 */
public final class FlvFileSource extends FileMediaSource implements Source {

    /**
     * Source of FLV data.
     */
    private InputStream stream = null;
    /**
     * Last stream timestamp, last audio and video tag timestamps.
     */
    long lastTimestamp = 0, audioTime = 0, videoTime = 0;
    /**
     * Stream tag handler.
     */
    private FlvTagHandler tagHandler = null;
    /**
     * Current progress listener.
     */
    ProgressListener listener = null;


    /**
     * Constructor for source of FLV file data.
     * 
     * @param fileName
     *            input file name
     * @throws IOException
     *             if some problem with input file arose
     */
    public FlvFileSource(String fileName) throws IOException {
        this(new File(fileName));
    }

    /**
     * Constructor for source of FLV file data.
     * 
     * @param file
     *            input file
     * @throws IOException
     *             if some problem with input file arose
     */
    public FlvFileSource(File file) throws IOException {
        super(file);

        // Opening and reading the header here means the first read starts at the first tag.
        this.stream = new FileInputStream(file);
        this.tagHandler = new FlvTagHandler(this);

        try {
            FlvWriterUtil.readHeader(stream); // read header
        } catch (IOException e) {
            // No object exists to close the file later.
            stream.close();
            throw e;
        }
    }

    /** {@inheritDoc} */
    public boolean read(ProgressListener progress) {
        // After close every read returns false.
        if (stream == null) return false; // nothing to read

        // Must be set before readTag, because FlvTagHandler sends chunks to this listener.
        listener = progress;

        try {
            // One tag per call; when no tag is read the listener gets a tick carrying the last
            // timestamp.
            if (FlvWriterUtil.readTag(stream, tagHandler)) return true;
            else progress.onTick(lastTimestamp); // all available data sent
        } catch (Exception e) {
            // Errors are reported with the last timestamp and the stream stays open.
            progress.onError(lastTimestamp, e);
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        try {
            if (stream != null) {
                stream.close();
                // Cleared only after a successful close; an IOException is dropped and the file
                // reference is cleared either way.
                stream = null;
            }
        } catch (IOException ignored) {
        }
        super.close();
    }

}

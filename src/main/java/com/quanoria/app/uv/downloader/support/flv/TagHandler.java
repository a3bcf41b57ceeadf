package com.quanoria.app.uv.downloader.support.flv;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives the tags FlvWriterUtil.readTag reads.
 */
public abstract class TagHandler
{
    /**
     * Handles one tag; must consume exactly size bytes of input.
     *
     * @param type       tag type (8 audio, 9 video, 18 script data)
     * @param size       size of the tag data
     * @param timestamp  tag time in milliseconds
     * @param input      stream positioned at the tag data
     */
    public abstract void onTag(int type, int size, long timestamp, InputStream input) throws IOException;
}

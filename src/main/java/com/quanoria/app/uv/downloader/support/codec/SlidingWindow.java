package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.throttle.ByteMediaData;
import java.io.IOException;

/**
 * Sliding window over a fixed byte array that media data is copied into.
 */
public final class SlidingWindow {

    private byte[]  data    = null;

    private ByteArrayWriter    stream  = null;

    /**
     * Constructs sliding window with specified byte array.
     * @param data byte array of the sliding window.
     */
    public SlidingWindow(final byte[] data) {
        this.data    = data;
        this.stream  = (data == null) ? null : new ByteArrayWriter(data);
    }

    /**
     * Converts specified media data into new media data backed by the window.
     * Writing starts over at the beginning of the window when the data does
     * not fit behind the current position.
     * @param data specified media data.
     * @return new media data.
     */
    public MediaData process(final MediaData data) throws IOException {
        final int size      = data.getSize();
        final int offset    = this.stream.position();

        if (offset + size >= this.data.length) {
            this.stream = new ByteArrayWriter(this.data);
            data.writeTo(this.stream, 0, size);
            return new ByteMediaData(data.sent, data.length, new ByteArray(this.data, 0, size));
        }

        data.writeTo(this.stream, 0, size);
        return new ByteMediaData(data.sent, data.length, new ByteArray(this.data, offset, size));
    }
}

package com.quanoria.app.uv.downloader.support.sink;

import com.quanoria.app.uv.downloader.support.stream.StreamSink;

/**
 * Null implementation of the {@link StreamSink} interface.
 * 
 * @see StreamSink
 */
public final class NullStreamSink extends AbstractStreamSink
{
    /**
     * Constructs a new NullStreamSink.
     */
    public NullStreamSink()
    {
        // All behaviour is inherited: every callback does nothing and every statistic is 0.
        super();
    }
}

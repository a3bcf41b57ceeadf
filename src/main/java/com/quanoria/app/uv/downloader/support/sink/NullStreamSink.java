package com.quanoria.app.uv.downloader.support.sink;

import com.quanoria.app.uv.downloader.support.client.StreamStatistics;

/**
 * Null implementation of the {@link StreamStatistics} interface.
 * 
 * @see StreamStatistics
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

/*
 * Gives inert defaults: the six statistic getters report 0 and the lifecycle, media, cue point,
 * metadata and property methods do nothing, so a subclass overrides only the calls it handles and
 * the rest stay silent.
 */
package com.quanoria.app.uv.downloader.support.sink;

import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.client.StreamStatistics;

public abstract class AbstractStreamSink implements StreamStatistics
{
    /**
     * Constructs a new AbstractStreamSink.
     */
    public AbstractStreamSink()
    {
        super();
    }

    public double getPlaybackRate()
    {
        return 0;
    }

    public long getBytesIn()
    {
        return 0;
    }

    public long getBytesOut()
    {
        return 0;
    }

    public double getLatency()
    {
        return 0;
    }

    public double getJitter()
    {
        return 0;
    }

    public double getBufferLevel()
    {
        return 0;
    }

    public void reset()
    {
    }
    
    public void start()
    {
    }
    
    public void stop()
    {
    }

    /**
     * Frames passed to an add method that is not overridden are dropped, so a sink that stores
     * media must override it.
     */
    public void addAudio(final MediaData frame)
    {
    }

    public void addVideo(final MediaData frame)
    {
    }

    public void addAggregate(final MediaData frame)
    {
    }

    public void addCuePoint(final Object data)
    {
    }

    public void addMetaData(final Object data)
    {
    }

    public void setProperty(final String property, final Object value)
    {
    }
}

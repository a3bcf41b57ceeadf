package com.quanoria.app.uv.downloader.support.flv;

/**
 * What an FLV file header announces.
 */
public final class WriteOptions
{
    final boolean audio;
    final boolean video;

    /**
     * @param audio  whether the file has audio tags
     * @param video  whether the file has video tags
     */
    public WriteOptions(final boolean audio, final boolean video)
    {
        this.audio = audio;
        this.video = video;
    }
}

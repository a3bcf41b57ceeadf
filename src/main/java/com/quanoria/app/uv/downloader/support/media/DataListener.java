package com.quanoria.app.uv.downloader.support.media;

/**
 * Methods to be called to signal about media data events.
 * 
 */
public interface DataListener {

    /**
     * Media data chunk is available for writing.
     * 
     * @param data
     *            media data
     */
    public void onWrite(MediaData data);

    /**
     * Media data chunk has been read.
     * 
     * @param data
     *            media data
     */
    public void onRead(MediaData data);

    /**
     * Event has occurred in the stream.
     * 
     * @param event
     *            event (any object)
     */
    public void onEvent(Object event);

    /**
     * Nothing else can be written to data reader.
     */
    public void onEnd();

}

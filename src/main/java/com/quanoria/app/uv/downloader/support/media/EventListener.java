package com.quanoria.app.uv.downloader.support.media;

/**
 * Consolidated event listener.
 * 
 */
public interface EventListener {

    /**
     * Source opening event.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     * @param source
     *            source of incoming data
     */
    public void onSourceOpen(long elapsed, Source source);

    /**
     * New media data is available for delivery.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     * @param data
     *            incoming media data
     */
    public void onData(long elapsed, MediaData data);

    /**
     * New media data is sent to recipient.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     * @param data
     *            outgoing media data
     */
    public void onSent(long elapsed, MediaData data);

    /**
     * An arbitrary event is available.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     * @param event
     *            event object
     */
    public void onEvent(long elapsed, Object event);

    /**
     * Progress event occurs.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     * @param source
     *            source of the data
     * @param bytesSent
     *            progress amount
     */
    public void onProgress(long elapsed, Source source, long bytesSent);

    /**
     * Abnormal error occurred.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     * @param source
     *            source of the data
     * @param error
     *            exceptional condition
     */
    public void onError(long elapsed, Source source, Exception error);

    /**
     * Source closing event.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     * @param source
     *            source of incoming data
     */
    public void onSourceClosed(long elapsed, Source source);

    /**
     * Otherwise a quiet moment.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     */
    public void onTick(long elapsed);

}

package com.quanoria.app.uv.downloader.support.media;

/**
 * Adapter for download event listener.
 * 
 */
public class EventAdapter implements EventListener {

    /** {@inheritDoc} */
    public void onSourceOpen(long elapsed, Source source) {
        // no operation
    }

    /** {@inheritDoc} */
    public void onData(long elapsed, MediaData data) {
        // no operation
    }

    /** {@inheritDoc} */
    public void onSent(long elapsed, MediaData data) {
        // no operation
    }

    /** {@inheritDoc} */
    public void onEvent(long elapsed, Object event) {
        // no operation
    }

    /** {@inheritDoc} */
    public void onProgress(long elapsed, Source source, long bytesSent) {
        // no operation
    }

    /** {@inheritDoc} */
    public void onError(long elapsed, Source source, Exception error) {
        // no operation
    }

    /** {@inheritDoc} */
    public void onSourceClosed(long elapsed, Source source) {
        // no operation
    }

    /** {@inheritDoc} */
    public void onTick(long elapsed) {
        // no operation
    }

}

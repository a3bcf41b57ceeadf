package com.quanoria.app.uv.downloader.support.media;

/**
 * Adapter for progress listener.
 * 
 */
public class ProgressAdapter implements ProgressListener {

    /**
     * {@inheritDoc}
     */
    public void onWrite(MediaData data) {
        // no operation
    }

    /**
     * {@inheritDoc}
     */
    public void onRead(MediaData data) {
        // no operation
    }

    /**
     * {@inheritDoc}
     */
    public void onEvent(Object event) {
        // no operation
    }

    /**
     * {@inheritDoc}
     */
    public void onTick(long elapsed) {
        // no operation
    }

    /**
     * {@inheritDoc}
     */
    public void onError(long elapsed, Exception error) {
        // no operation
    }

    /**
     * {@inheritDoc}
     */
    public void onProgress(long sendDelta, long recvDelta) {
        // no operation
    }

    /**
     * {@inheritDoc}
     */
    public void onEnd() {
        // no operation
    }

}

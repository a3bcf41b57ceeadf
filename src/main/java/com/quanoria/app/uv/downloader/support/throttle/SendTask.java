package com.quanoria.app.uv.downloader.support.throttle;

import com.quanoria.app.uv.downloader.support.media.MediaData;

/**
 * Runnable media sending task.
 * 
 */
class SendTask implements Runnable {

    /**
     * Download session.
     */
    final Session session;
    /**
     * Media data.
     */
    final MediaData data;

    /**
     * Constructor for sending task.
     * 
     * @param session
     *            download session
     * @param data
     *            media data
     */
    SendTask(Session session, MediaData data) {
        super();

        this.session = session;
        this.data = data;
    }

    /** {@inheritDoc} */
    public void run() {
        // Runs on the executor at the delay computed in Session.onRead; elapsed is taken when the
        // task runs, not when it was scheduled.
        session.throttle.fireSent(session.throttle.elapsed(), data);
    }

}

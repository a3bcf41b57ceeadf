package com.quanoria.app.uv.downloader.support.throttle;

import com.quanoria.app.uv.downloader.support.media.MediaData;

/**
 * Runnable data delivery task.
 * 
 */
class DeliverTask implements Runnable {

    /**
     * Download session.
     */
    final Session session;
    /**
     * Media data.
     */
    final MediaData data;

    /**
     * Constructor for delivery task.
     * 
     * @param session
     *            download session
     * @param data
     *            media data
     */
    DeliverTask(Session session, MediaData data) {
        super();

        this.session = session;
        this.data = data;
    }

    /** {@inheritDoc} */
    public void run() {
        // Runs on the executor at the delay computed in Session.onWrite; elapsed is taken when the
        // task runs, not when it was scheduled.
        session.throttle.fireData(session.throttle.elapsed(), data);
    }

}

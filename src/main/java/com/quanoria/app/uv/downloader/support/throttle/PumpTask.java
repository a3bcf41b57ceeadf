package com.quanoria.app.uv.downloader.support.throttle;

import com.quanoria.app.uv.downloader.support.media.Source;

/**
 * Runnable media transfer task.
 * 
 */
class PumpTask implements Runnable {

    /**
     * Download throttler.
     */
    final Throttler throttler;
    /**
     * Media source.
     */
    final Source source;

    /**
     * Constructor for pump task.
     * 
     * @param throttler
     *            download throttler
     * @param source
     *            media source
     */
    PumpTask(Throttler throttler, Source source) {
        super();

        this.throttler = throttler;
        this.source = source;
    }

    /** {@inheritDoc} */
    public void run() {
        // Taken once per pass, so every read in this pass is judged against the same time.
        long curr = System.currentTimeMillis();
        while (throttler.canSend(throttler.session, throttler.maxAhead.get(), throttler.burst.get(), curr) &&
                source.read(throttler.session)) {
            // read as many chunks as permitted
        }

        // Nothing happens while the last scheduled delivery is still pending.
        if (throttler.session.isDone()) {
            // A finished session keeps pumping unless it recorded an error or has fallen behind by
            // more than the timeout.
            if (!throttler.session.hasError() && !throttler.session.isBehind(throttler.timeout.get())) return;

            throttler.cancelTask();

            // Closing is reported for the source and then with null, matching the two open events
            // fired in onProgress.
            throttler.fireSourceClosed(throttler.elapsed(), source);
            throttler.fireSourceClosed(throttler.elapsed(), null);
        }
    }

}

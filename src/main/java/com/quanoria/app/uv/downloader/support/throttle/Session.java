package com.quanoria.app.uv.downloader.support.throttle;

import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.media.ProgressAdapter;
import com.quanoria.app.uv.downloader.support.media.ProgressListener;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Handles consequential download operations.
 * 
 */
class Session extends ProgressAdapter implements ProgressListener {

    /**
     * Time of the first written chunk.
     */
    private long sendStart = 0;
    /**
     * Accumulated position of written chunks.
     */
    private long sendBytes = 0;
    /**
     * Time of the first read chunk.
     */
    private long recvStart = 0;
    /**
     * Accumulated position of read chunks.
     */
    private long recvBytes = 0;
    /**
     * Next time of data delivery task invocation.
     */
    private long nextDue = 0;
    /**
     * Last scheduled delivery task.
     */
    private ScheduledFuture pending = null;
    /**
     * Last error.
     */
    private Exception error = null;
    /**
     * Progress last timestamp in milliseconds.
     */
    private long lastProgressTime = 0;
    /**
     * Throttler.
     */
    final Throttler throttle;

    /**
     * Constructor for stream session.
     * 
     * @param throttle throttler
     */
    public Session(Throttler throttle) {
        super();

        this.throttle = throttle;
    }

    /**
     * Returns accumulated position of written chunks.
     * 
     * @return accumulated position
     */
    public final long getSendBytes() {
        return sendBytes;
    }

    /**
     * Returns accumulated position of read chunks.
     * 
     * @return accumulated position
     */
    public final long getRecvBytes() {
        return recvBytes;
    }

    /**
     * Returns time of next data delivery task invocation.
     * 
     * @return next due time
     */
    public final long getNextDue() {
        return nextDue;
    }

    /**
     * Checks whether this session is done.
     * 
     * @return <code>true</code> if session is done, otherwise - <code>false</code>
     */
    public boolean isDone() {
        // With nothing scheduled yet the session counts as done; otherwise only the latest
        // scheduled task is checked.
        return pending == null ? true : pending.isDone();
    }

    /**
     * Checks whether this session has an error.
     * 
     * @return <code>true</code> if an error occured, otherwise - <code>false</code>
     */
    public boolean hasError() {
        return error != null;
    }

    /**
     * Determines whether the last progress time is later than the next due time
     * by more than specified count of milliseconds.
     * 
     * @param ms count of milliseconds
     * @return <code>true</code> if the last progress time is later by more than specified
     *         count of milliseconds, otherwise - <code>false</code>
     */
    public boolean isBehind(long ms) {
        // With nextDue 1000 and ms 5000, a last progress time of 7000 is behind. Before any
        // progress call lastProgressTime is 0, so this is false.
        return nextDue + ms < lastProgressTime;
    }

    /** {@inheritDoc} */
    @Override
    public void onWrite(MediaData data) {
        long curr = System.currentTimeMillis();
        int minAhead = throttle.minAhead.get();

        // sending
        if (sendStart == 0) {
            sendStart = curr;
            sendBytes = 0;
        } else {
            // The first chunk always sits at position 0 whatever its delta; later deltas add up as
            // milliseconds.
            sendBytes += data.sent;
        }
        data.length = sendBytes; // accumulated position

        // delivery
        long delay = Math.max(minAhead + sendStart + sendBytes - curr - 1, 0);
        // Replaces the previous pending task, so isDone follows only the latest delivery.
        pending = throttle.executor.schedule(new DeliverTask(this, data), delay, TimeUnit.MILLISECONDS);
        // nextDue is the start time plus the position, minus 1. A late chunk gets delay 0 and a
        // nextDue in the past.
        nextDue = curr + ((int) delay - minAhead);
    }

    /** {@inheritDoc} */
    @Override
    public void onRead(MediaData data) {
        long curr = System.currentTimeMillis();
        int maxDelay = throttle.maxDelay.get();

        // receiving
        if (recvStart == 0) {
            recvStart = curr;
            recvBytes = 0;
        } else {
            recvBytes += data.sent;
        }
        // Overwrites the chunk's own position with the accumulated one.
        data.length = recvBytes; // accumulated position

        // responding
        long delay = Math.max(maxDelay + recvStart + recvBytes - curr - 1, 0);
        // Same pacing as onWrite, using recvStart, recvBytes and maxDelay.
        pending = throttle.executor.schedule(new SendTask(this, data), delay, TimeUnit.MILLISECONDS);
        nextDue = curr + ((int) delay - maxDelay);
    }

    /** {@inheritDoc} */
    @Override
    public void onTick(long sendDelta) {
        // no operation
    }

    /** {@inheritDoc} */
    @Override
    public void onError(long sendDelta, Exception error) {
        // Kept so that PumpTask closes the source once the last delivery is done.
        this.error = error;
        // Listeners get the throttler's elapsed time, as with the other events.
        throttle.fireError(throttle.elapsed(), throttle.source, error);
    }

    /** {@inheritDoc} */
    @Override
    public void onProgress(long sendDelta, long recvDelta) {
        // Recorded for isBehind, which compares it with nextDue.
        lastProgressTime = System.currentTimeMillis();
        throttle.fireProgress(sendDelta, throttle.source, recvDelta);
    }

}

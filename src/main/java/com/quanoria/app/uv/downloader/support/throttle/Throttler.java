package com.quanoria.app.uv.downloader.support.throttle;

import com.quanoria.app.uv.downloader.support.media.Source;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Schedules delivery of media data read from a source.
 * 
 */
public final class Throttler extends Dispatcher {

    /**
     * Maximum allowed data amount to be read ahead.
     */
    AtomicLong maxAhead = new AtomicLong(0);
    /**
     * Permissive difference in milliseconds between expected send time of a certain
     * data chunk and the current time.
     */
    AtomicInteger burst = new AtomicInteger(500);
    /**
     * Extra delay in milliseconds for scheduled delivery of written chunks.
     */
    AtomicInteger minAhead = new AtomicInteger(0);
    /**
     * Extra delay in milliseconds for scheduled sending of read chunks.
     */
    AtomicInteger maxDelay = new AtomicInteger(0);
    /**
     * Milliseconds by which the last progress event may pass the next due time
     * before the source is closed.
     */
    AtomicInteger timeout = new AtomicInteger(5000);
    /**
     * Thread pool to execute tasks.
     */
    ScheduledExecutorService executor = null;
    /**
     * Determines whether the dispatcher owns its executor.
     */
    private boolean ownsExecutor = false;
    /**
     * Time of the first progress call.
     */
    private long startTime = 0;
    /**
     * Repeating pump task.
     */
    private ScheduledFuture scheduledTask = null;
    /**
     * Media source.
     */
    Source source = null;
    /**
     * Stream session.
     */
    Session session = null;


    /**
     * Constructor for throttler.
     * 
     */
    public Throttler() {
        // Defaults: burst 500 ms, minAhead 1000 ms, maxDelay 1000 ms; timeout stays at its field
        // value of 5000 ms.
        this(500, 1000, 1000);
    }


    /**
     * Constructor for throttler.
     * 
     * @param burst allowed lag for certain data chunk before sending it
     * @param minAhead extra delay for written chunks
     * @param maxDelay extra delay for read chunks
     */
    public Throttler(int burst, int minAhead, int maxDelay) {
        this(burst, minAhead, maxDelay, null);
    }

    /**
     * Constructor for throttler.
     * 
     * @param burst allowed lag for certain data chunk before sending it
     * @param minAhead extra delay for written chunks
     * @param maxDelay extra delay for read chunks
     * @param executor thread pool
     */
    public Throttler(int burst, int minAhead, int maxDelay,
            ScheduledExecutorService executor) {
        super();

        this.burst.set(burst);
        setMinAhead(minAhead);
        setMaxDelay(maxDelay);
        setExecutor(executor);
    }

    /**
     * Sets extra delay for written chunks.
     * 
     * @param minAhead extra delay in milliseconds
     */
    public void setMinAhead(int minAhead) {
        this.minAhead.set(minAhead);
    }

    /**
     * Sets extra delay for read chunks.
     * 
     * @param maxDelay extra delay in milliseconds
     */
    public void setMaxDelay(int maxDelay) {
        this.maxDelay.set(maxDelay);
    }

    /**
     * Sets milliseconds by which the last progress event may pass the next due time
     * before the source is closed.
     * 
     * @param timeout amount of time in milliseconds
     */
    public void setTimeout(int timeout) {
        this.timeout.set(timeout);
    }

    /**
     * Sets thread pool to execute tasks.
     * 
     * @param executor thread pool
     */
    public void setExecutor(ScheduledExecutorService executor) {
        // A missing executor is replaced by a private single thread one.
        this.executor = executor == null ? Executors.newSingleThreadScheduledExecutor()
                : executor;
        // Only an executor created here is shut down by reset; one passed in is left running.
        this.ownsExecutor = executor == null;
    }

    /** {@inheritDoc} */
    @Override
    public void onProgress(Source source, long maxAhead) {
        // init source
        if (startTime == 0) startTime = System.currentTimeMillis();
        // A negative limit means no limit. A limit of 0 allows reading only while both accumulated
        // positions are still 0.
        this.maxAhead.set(maxAhead < 0 ? Long.MAX_VALUE : maxAhead);

        // no source
        if (source == null) return;
        // first time
        if (this.source == null) fireSourceOpen(elapsed(), null);
        // Switching to a different source stops the old pump and starts a fresh Session, so all
        // positions and start times restart.
        if (this.source != source) {
            cancelTask();
            this.source = source;
            this.session = new Session(this);
            fireSourceOpen(elapsed(), source);
        }

        // A source without a running pump gets one at a 50 ms period, first run immediately; later
        // calls only change maxAhead, which the running pump reads.
        if (scheduledTask == null) scheduledTask = executor.scheduleAtFixedRate(new PumpTask(this, source), 0, 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public void reset() {
        // Order matters: the pump is stopped and the owned executor shut down before the final
        // tick, and the tick goes out before super.reset removes the listeners.
        cancelTask();
        if (ownsExecutor && executor != null) executor.shutdown();
        fireTick(elapsed());
        super.reset();
    }


    /**
     * Milliseconds passed since the first progress call.
     * 
     * @return elapsed time
     */
    final long elapsed() {
        // Reports 0 until the first onProgress call has set startTime.
        return startTime <= 0 ? 0L : System.currentTimeMillis() - startTime;
    }

    /**
     * Cancels active task if any.
     */
    final void cancelTask() {
        // cancel(false) lets a pump pass that is already running finish.
        if (scheduledTask != null) scheduledTask.cancel(false);
        scheduledTask = null;
    }

    /**
     * Returns true if send is permitted.
     * 
     * @param session session
     * @param maxAhead maximum allowed data amount to be read ahead
     * @param burst allowed lag for certain data chunk before sending it
     * @param curr current time
     * @return permission to send data
     */
    final boolean canSend(Session session, long maxAhead, long burst, long curr) {
        // Either position above maxAhead stops reading. Otherwise, with burst 500, a next due time
        // 400 ms ahead permits a send and one 600 ms ahead does not.
        if (session.getSendBytes() > maxAhead) return false;
        if (session.getRecvBytes() > maxAhead) return false;
        return session.getNextDue() - curr < burst;
    }

}

package com.quanoria.app.uv.downloader.support.throttle;

import com.quanoria.app.uv.downloader.support.media.EventListener;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.media.Pipeline;
import com.quanoria.app.uv.downloader.support.media.Source;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Contains a list of listeners/adapters.
 * 
 */
public abstract class Dispatcher implements Pipeline {

    /**
     * Chain of listeners.
     */
    private Collection listeners = new CopyOnWriteArraySet();


    /** {@inheritDoc} */
    public void onProgress(Source source, long maxAhead) {
        // upper layer can override
    }

    /** {@inheritDoc} */
    public void reset() {
        // Drops every listener; Throttler.reset sends its final tick before calling this.
        listeners.clear();
    }

    /** {@inheritDoc} */
    public void addListener(EventListener listener) {
        // Adding a listener already present has no effect. Since the set copies on write, add and
        // remove may run during a fire and take effect from the next fire.
        listeners.add(listener);
    }

    /** {@inheritDoc} */
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }


    /**
     * Fires source open event.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     * @param source
     *            source of incoming data
     */
    protected final void fireSourceOpen(long elapsed, Source source) {
        // Iterates a snapshot; a listener that throws ends the loop, and later listeners miss this
        // event.
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            EventListener listener = (EventListener) i.next();
            listener.onSourceOpen(elapsed, source);
        }
    }

    /**
     * Fires new media data event.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     * @param data
     *            incoming media chunk
     */
    protected final void fireData(long elapsed, MediaData data) {
        // Called from DeliverTask on an executor thread.
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            EventListener listener = (EventListener) i.next();
            listener.onData(elapsed, data);
        }
    }

    /**
     * Fires new media data is sent event.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     * @param data
     *            outgoing media chunk
     */
    protected final void fireSent(long elapsed, MediaData data) {
        // Called from SendTask on an executor thread.
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            EventListener listener = (EventListener) i.next();
            listener.onSent(elapsed, data);
        }
    }

    /**
     * Fires arbitrary event.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     * @param event
     *            event object
     */
    protected final void fireEvent(long elapsed, Object event) {
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            EventListener listener = (EventListener) i.next();
            listener.onEvent(elapsed, event);
        }
    }

    /**
     * Fires progress event.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     * @param source
     *            source of incoming data
     * @param bytesSent
     *            progress amount
     */
    protected final void fireProgress(long elapsed, Source source, long bytesSent) {
        // From Session, elapsed carries the source's sendDelta and bytesSent carries recvDelta.
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            EventListener listener = (EventListener) i.next();
            listener.onProgress(elapsed, source, bytesSent);
        }
    }

    /**
     * Fires error event.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     * @param source
     *            source of incoming data
     * @param error
     *            exceptional condition
     */
    protected final void fireError(long elapsed, Source source, Exception error) {
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            EventListener listener = (EventListener) i.next();
            listener.onError(elapsed, source, error);
        }
    }

    /**
     * Fires source close event.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     * @param source
     *            source of incoming data
     */
    protected final void fireSourceClosed(long elapsed, Source source) {
        // PumpTask calls this twice, first with the source and then with null.
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            EventListener listener = (EventListener) i.next();
            listener.onSourceClosed(elapsed, source);
        }
    }

    /**
     * Fires quiet tick event.
     * 
     * @param elapsed
     *            elapsed time in milliseconds
     */
    protected final void fireTick(long elapsed) {
        // Called by Throttler.reset before the listeners are cleared.
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            EventListener listener = (EventListener) i.next();
            listener.onTick(elapsed);
        }
    }

}

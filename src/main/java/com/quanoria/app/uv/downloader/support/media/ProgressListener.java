package com.quanoria.app.uv.downloader.support.media;

/**
 * Listens media file download progress for throttling.
 * 
 */
public interface ProgressListener extends DataListener {

    /**
     * Invoked each time when some chunk of data is available for writing.
     * 
     * @param data
     *            media data
     */
    public void onWrite(MediaData data);

    /**
     * Invoked each time when some chunk of data was read from the source.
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
     * Invoked each time when nothing was read from the source.
     * 
     * @param sendDelta
     *            current time value of the source
     */
    public void onTick(long sendDelta);

    /**
     * Invoked each time when some error occurred.
     * 
     * @param sendDelta
     *            current time value of the source
     * @param error
     *            error condition
     */
    public void onError(long sendDelta, Exception error);

    /**
     * Invoked to report progress.
     * 
     * @param sendDelta
     *            time value
     * @param recvDelta
     *            progress amount
     */
    public void onProgress(long sendDelta, long recvDelta);

}

package com.quanoria.app.uv.downloader.support.media;

/**
 * Media pipeline for building complex processing graphs.
 * 
 * @see ProgressListener
 * @see MediaData
 * 
 */
public interface Pipeline {

    /**
     * Starts processing data of the given source.
     * 
     * @param source
     *            media source
     * @param maxAhead
     *            max allowed data amount to be read ahead, negative value means no limit
     */
    public void onProgress(Source source, long maxAhead);

    /**
     * Reset the pipeline.
     */
    public void reset();

    /**
     * Adds download event listener.
     * 
     * @param listener
     *            download event listener
     */
    public void addListener(EventListener listener);

    /**
     * Removes download event listener.
     * 
     * @param listener
     *            download event listener
     */
    public void removeListener(EventListener listener);

}

package com.quanoria.app.uv.downloader.support.media;

/**
 * Understands media chunk source.
 * 
 */
public interface Source {

    /**
     * Reads the next media chunk from the source and passes it to the progress listener.
     * 
     * @param progress
     *            progress listener
     * @return <code>true</code> - data was read from the source, otherwise - <code>false</code>
     */
    public boolean read(ProgressListener progress);

    /**
     * Close the source.
     */
    public void close();

    /**
     * Returns concrete media source instance.
     * 
     * @return potential type is {@link String} or {@link java.io.File} and so on
     */
    public Object getSource();

}

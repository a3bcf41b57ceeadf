package com.quanoria.app.uv.downloader.support.writer;

/**
 * Error listener interface.
 * 
 * @see NullErrorListener
 * @see StreamWriter
 */
public interface ErrorListener
{
    /**
     * StreamWriter reports write and close failures here, and the packet being written is dropped.
     */
    void onError(Exception exception);

    /**
     * StreamWriter calls this with the output path once the file has been flushed and closed.
     */
    void onMessage(String message);
}

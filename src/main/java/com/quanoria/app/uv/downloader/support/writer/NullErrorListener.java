package com.quanoria.app.uv.downloader.support.writer;

/**
 * Null implementation of the {@link ErrorListener} interface.
 * 
 * @see ErrorListener
 */
public class NullErrorListener implements ErrorListener
{
    /**
     * Exceptions and messages are discarded; StreamWriter uses this whenever no listener is set.
     */
    public void onError(final Exception exception)
    {
        // do nothing
    }

    public void onMessage(final String message)
    {
        // do nothing
    }
}

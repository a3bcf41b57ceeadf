package com.quanoria.app.uv.downloader.support.callback;

/**
 * Results and failures are both discarded.
 */
public class NullCallback implements Callback
{
    /**
     * Constructs a new NullCallback.
     */
    public NullCallback()
    {
        super();
    }

    public void onResult(final Object result)
    {
        // do nothing
    }

    public void onFailure(final Exception exception)
    {
        // do nothing
    }
}

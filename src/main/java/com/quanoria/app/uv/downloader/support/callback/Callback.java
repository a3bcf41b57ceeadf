package com.quanoria.app.uv.downloader.support.callback;

/**
 * Defines the contract for callbacks.
 * 
 * @see NullCallback
 */
public interface Callback
{
    /**
     * Notifies the callback of a successful result.
     * 
     * @param result the returned result
     */
    void onResult(Object result);

    /**
     * Notifies the callback of an error.
     * 
     * @param exception the exception condition
     */
    void onFailure(Exception exception);
}

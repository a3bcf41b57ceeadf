package com.quanoria.app.uv.downloader.support.callback;

/**
 * Invokes operations.
 * 
 * @see Callback
 */
public interface CallInvoker
{
    /**
     * Invokes an operation.
     * 
     * @param command command
     * @param operation the operation to invoke
     * @param callback the callback to return the result to
     * @param arguments arguments to invoke the operation with
     */
    void invoke(Object command, String operation, Callback callback, Object... arguments);
}

package com.quanoria.app.uv.downloader.support.rtmp2;

import java.util.Map;

/**
 * Receives the reply to a remote call, its _result or its _error.
 * 
 */
public interface ResultListener {

    /**
     * Receives the result of the call, the arguments of its _result.
     * 
     * @param v
     *            the result
     */
    public void onResult(Object v);

    /**
     * Receives the error of the call, the arguments of its _error as a map.
     * 
     * @param map
     *            the error
     */
    public void onError(Map map);

}

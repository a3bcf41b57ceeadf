package com.quanoria.app.uv.downloader.support.rtmp2;

import java.util.Map;

/**
 * Receives the reply to a remote call, its _result or its _error.
 * 
 */
public interface ResultListener {

    /**
     * Writes object of any kind using AMF writer.
     * 
     * @param v
     *            object to write
     */
    public void writeObject(Object v);

    /**
     * Write Map to AMF output.
     * 
     * @param map
     *            map to write
     */
    public void writeMap(Map map);

}

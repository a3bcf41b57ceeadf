package com.quanoria.app.uv.downloader.support.rtmp2;

import java.util.Map;

/**
 * Understands AMF writer entity.
 * 
 */
public interface AmfWriter {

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

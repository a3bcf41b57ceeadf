package com.quanoria.app.uv.downloader.support.rtmp2;

import java.io.Serializable;

/**
 * Represents AMF version enumeration.
 * 
 */
public final class AmfVersion implements Serializable {

    private static final long serialVersionUID = 1;

    /**
     * AMF 0.
     */
    public static final AmfVersion AMF0 = new AmfVersion("AMF0");
    /**
     * AMF 3.
     */
    public static final AmfVersion AMF3 = new AmfVersion("AMF3");

    /**
     * Only AMF0 and AMF3 ever exist, as the constructor is private; the name is also what toString
     * returns.
     */
    private final String name;

    /**
     * Hidden constructor for AMF version.
     * 
     * @param name
     *            name of the version
     */
    private AmfVersion(String name) {
        super();

        this.name = name;
    }

    /**
     * Returns name of AMF version.
     * 
     * @return name of AMF version
     */
    public final String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return name;
    }

}

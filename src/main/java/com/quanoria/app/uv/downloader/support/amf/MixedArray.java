package com.quanoria.app.uv.downloader.support.amf;

import java.util.List;
import java.util.Map;

/**
 * This class represents an ActionScript array with both named and dense members.
 */
public final class MixedArray
{
    // the named members
    public final Map properties;

    // the dense members
    public final List elements;

    public MixedArray(final Map properties, final List elements) {
        this.properties = properties;
        this.elements   = elements;
    }

}

package com.quanoria.app.uv.downloader.support.amf;

import com.quanoria.app.uv.downloader.support.model.Boxing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class represents an ActionScript ObjectProxy.
 */
public final class ObjectProxy
{
    public static final String OBJECT_PROXY_NAME = "flex.messaging.io.ObjectProxy";

    // the underlying proxied object
    public final Map properties;

    /**
     * Creates a new ObjectProxy instance.
     */
    public ObjectProxy() {
        this(null);
    }

    /**
     * Creates a new ObjectProxy instance with the given underlying {@code Map};
     * if it is {@code null}, an empty map is used.
     */
    public ObjectProxy(final Map properties) {
        super();

        this.properties = (properties == null) ? new LinkedHashMap() : properties;
    }

    @Override
    public boolean equals(final Object object) {
        if (object == null) {
            return false;
        } else if (object == this) {
            return true;
        } else if (!(object instanceof ObjectProxy)) {
            return false;
        }
        return Boxing.mapsEqual(this.properties, ((ObjectProxy) object).properties);
    }

    @Override
    public int hashCode() {
        return 0;
    }

}

package com.quanoria.app.uv.downloader.support.model;

import java.io.Externalizable;

/**
 * Maps typed AMF objects to and from Java objects.
 */
public interface ObjectCreator {

    String getClassName(Externalizable object);

    /**
     * Returns the class name and the members, in the order they are written.
     */
    Traits getTraits(Object object);

    /**
     * Returns a new instance of the named class, or null when there is none.
     */
    Externalizable newExternalizable(String className);

    /**
     * Builds the object for the traits and the member values read.
     */
    Object newObject(Traits traits);
}

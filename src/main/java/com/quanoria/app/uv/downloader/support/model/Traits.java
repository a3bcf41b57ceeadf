package com.quanoria.app.uv.downloader.support.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The class name and the members of a typed object; also the value of a typed object that no
 * Java class stands for.
 */
public final class Traits {

    public final String className;

    /** member name to value, in wire order */
    public Map members;

    public Traits(final String className) {
        this(className, new LinkedHashMap());
    }

    public Traits(final String className, final Map members) {
        this.className = className;
        this.members = members;
    }
}

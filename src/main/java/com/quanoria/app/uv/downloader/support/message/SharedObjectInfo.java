package com.quanoria.app.uv.downloader.support.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared object message body: name, version, persistence and the list of events.
 */
public final class SharedObjectInfo {

    public final String name;

    public final int version;

    public final boolean persistent;

    public final List<SharedObjectRequest> entries = new ArrayList<SharedObjectRequest>();

    public SharedObjectInfo(final String name, final int version, final boolean persistent) {
        this.name = name;
        this.version = version;
        this.persistent = persistent;
    }
}

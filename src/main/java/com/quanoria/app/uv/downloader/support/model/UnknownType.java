package com.quanoria.app.uv.downloader.support.model;

/**
 * Stands for a value whose type marker is not known; its payload is not read.
 */
public final class UnknownType {

    public final int type;

    public UnknownType(final int type) {
        this.type = type;
    }
}

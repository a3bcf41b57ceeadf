package com.quanoria.app.uv.downloader.support.model;

/**
 * The AMF undefined value.
 */
public final class Undefined {

    public static final Undefined INSTANCE = new Undefined();

    private Undefined() {
    }
}

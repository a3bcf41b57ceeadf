/*
 * Plain mutable holder for the fields of a network endpoint, with no checks, and defaults only to
 * Java's zero and null.
 */
package com.quanoria.app.uv.downloader.support.net;

/**
 * A network endpoint.
 */
public final class Endpoint {

    public String host;

    public int port;

    public String protocol;

    public int family;

    public int flags;

    public int mode;

    public int scope;
}

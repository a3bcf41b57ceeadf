package com.quanoria.app.uv.downloader.support.client;

/**
 * Describes a stream made by a client session.
 */
public class StreamDescriptor {
}

package com.quanoria.app.uv.downloader.support.client;

/**
 * The client a session is attached to.
 */
public interface StreamClient {
}

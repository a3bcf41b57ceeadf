package com.quanoria.app.uv.downloader.support.client;

/**
 * The connection a client session belongs to.
 */
public interface ChannelObserver {
}

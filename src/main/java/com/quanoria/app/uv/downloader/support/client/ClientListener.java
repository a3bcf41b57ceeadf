/*
 * Callbacks for the events of a client session. Each one hands back the session that raised it, so
 * one listener can serve several sessions.
 */
package com.quanoria.app.uv.downloader.support.client;

import java.util.Map;

/**
 * Listener of the events of a client session.
 */
public interface ClientListener {
	void onError(ClientSession session, String description, Exception exception);

	void onStatus(ClientSession session, Map status);

	void onMessage(ClientSession session, String message);

	void onMetaData(ClientSession session, Map metaData);

	void onData(ClientSession session, Map data);

	void onNotify(ClientSession session, Map params);
}

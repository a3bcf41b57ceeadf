package com.quanoria.app.uv.downloader.support.client;

import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;

import java.util.Map;

/**
 * The client side of a connection: its settings and the object encoding of its calls.
 */
public interface ClientConnection {
	/** The connection settings (config keys), also used as the transport properties. */
	Map getConfig();

	/** The AMF version of the calls and shared object messages sent. */
	AmfVersion getAmfVersion();
}

package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.protocol.Transport;

import java.util.Map;

/**
 * RTMP transport connection factory.
 */
public interface ConnectionFactory
{
	/**
	 * Creates a new transport connection object based on the given parameters.
	 */
	Transport createConnection(String name, String host, int port, Map parameters);
}

/*
 * Feeds a ConnectResult a success info map and checks that the RtmpConnection it wraps then
 * reports STATE_CONNECTED. The channel and callback are first set to no-op implementations that
 * the result handling can reach.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.quanoria.app.uv.downloader.support.codec.NoOpConnection;

/** The connection's state as the Connection interface names it. */
class RtmpConnectionTest {
	@Test
	void acceptedConnectLeavesTheConnectionConnected() {
		final RtmpConnection connection = new RtmpConnection();
		connection.channel = new NoOpConnection();
		connection.callback = new NoOpEventListener();
		final Map<String, Object> info = new HashMap<String, Object>();
		info.put("code", "NetConnection.Connect.Success");
		new ConnectResult(connection).onResult(info);
		assertEquals(Connection.STATE_CONNECTED, connection.getState());
	}
}

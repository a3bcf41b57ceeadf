package com.quanoria.app.uv.downloader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Downloads over rtmpt: the RTMPT relay of stubs/ tunnels to nginx, with RtmptTransport and with HttpTransport. */
@Timeout(120)
class RtmptTest {
	static LocalServers servers;
	static int relayPort;

	@BeforeAll
	static void start() throws Exception {
		servers = LocalServers.get();
		relayPort = servers.stub("RtmptRelay.java", "127.0.0.1:" + servers.rtmpPort);
	}

	/** Saves the recorded stream over rtmpt; a download that hangs after the stream ended fails too. */
	static void download(String name, Map<String, Object> members) throws Exception {
		final File file = servers.output(name);
		new RtmpDownloader().download(servers.url("rtmpt", relayPort, "vod"), null, members, LocalServers.STREAM, file.getPath())
			.get(30, TimeUnit.SECONDS);
		FlvFile.assertStream(file, 3500);
	}

	@Test
	void downloadsThroughRtmptTransport() throws Exception {
		download("rtmpt.flv", null);
	}

	@Test
	void downloadsThroughHttpUrlConnection() throws Exception {
		final Map<String, Object> members = new HashMap<String, Object>();
		members.put("useHttpUrlConnection", Boolean.TRUE);
		download("http.flv", members);
	}
}

package com.quanoria.app.uv.downloader;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Downloads over rtmps: the RTMPT relay of stubs/ serves TLS with a key pair made at run time, which
 * the client trusts through the JVM's trust-store settings.
 */
@Timeout(120)
class RtmpsTest {
	static LocalServers servers;
	static int relayPort;

	@BeforeAll
	static void start() throws Exception {
		servers = LocalServers.get();
		final Path keystore = servers.keystore();
		relayPort = servers.stub("RtmptRelay.java", "127.0.0.1:" + servers.rtmpPort, keystore.toString(), "changeit");
		System.setProperty("javax.net.ssl.trustStore", keystore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@Test
	void downloadsOverRtmps() throws Exception {
		final File file = servers.output("rtmps.flv");
		new RtmpDownloader().download("rtmps://localhost:" + relayPort + "/vod", null, null, LocalServers.STREAM, file.getPath())
			.get(30, TimeUnit.SECONDS);
		FlvFile.assertStream(file, 3500);
	}
}

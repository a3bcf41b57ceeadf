/*
 * Runs main over RTMPE through the RtmpeProxy program from stubs/, which listens on its own port
 * and forwards to nginx's RTMP port. The RTMPTE case puts RtmptRelay in front of that proxy, so
 * data passes from client to relay to proxy to nginx.
 */
package com.quanoria.app.uv.downloader;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The command line job over RTMPE, directly and inside RTMPT: the stand-in of stubs/ decrypts in front of nginx. */
@Timeout(120)
class RtmpeTest {
	static LocalServers servers;
	static int rtmpePort;

	@BeforeAll
	static void start() throws Exception {
		servers = LocalServers.get();
		// The proxy is started once and both tests use it.
		rtmpePort = servers.stub("RtmpeProxy.java", "127.0.0.1:" + servers.rtmpPort);
	}

	@Test
	void downloadsOverRtmpe() throws Exception {
		final File file = servers.output("rtmpe.flv");
		RtmpDownloader.main(new String[] { "-url", servers.url("rtmpe", rtmpePort, "vod/" + LocalServers.STREAM), "-file", file.getPath() });
		FlvFile.assertStream(file, 3500);
	}

	@Test
	void downloadsOverRtmpte() throws Exception {
		// The relay forwards to the proxy's port, not to nginx's.
		final int relayPort = servers.stub("RtmptRelay.java", "127.0.0.1:" + rtmpePort);
		final File file = servers.output("rtmpte.flv");
		RtmpDownloader.main(new String[] { "-url", servers.url("rtmpte", relayPort, "vod/" + LocalServers.STREAM), "-file", file.getPath() });
		FlvFile.assertStream(file, 3500);
	}
}

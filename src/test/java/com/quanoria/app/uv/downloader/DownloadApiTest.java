/*
 * Drives the programmatic download call against the shared nginx, first with caller-supplied
 * arguments, members and play arguments, then through the ways a download can end without success.
 * Each download returns a Future. get with a timeout waits for it, and a failure inside the
 * download surfaces as ExecutionException. The last case cancels a live download and checks that
 * the file written so far still parses as FLV.
 */
package com.quanoria.app.uv.downloader;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The download API: new RtmpDownloader().download(...) returns a Future of the download. */
@Timeout(120)
class DownloadApiTest {
	static LocalServers servers;

	@BeforeAll
	static void start() throws Exception {
		servers = LocalServers.get();
	}

	@Test
	void downloadsWithTheCallersSettings() throws Exception {
		final File file = servers.output("api.flv");
		final Map<String, Object> members = new HashMap<String, Object>();
		members.put("flashVer", "TEST 1,2,3,4");
		final RtmpDownloader downloader = new RtmpDownloader();
		downloader.setDebugMode(true);
		// The array after the URL adds arguments, the map adds members such as flashVer, and the
		// next array starts with the stream name; the log check below shows the map reached the
		// server.
		downloader.download(servers.url("rtmp", servers.rtmpPort, "vod"), new Object[] { "extra", 42 }, members,
			new Object[] { LocalServers.STREAM, 0, -1 }, file.getPath()).get(60, TimeUnit.SECONDS);
		FlvFile.assertStream(file, 3500);
		// The generated nginx config logs at info level, and the test reads the flashver value
		// that nginx received from that log.
		assertTrue(Files.readString(servers.dir.resolve("error.log")).contains("flashver='TEST 1,2,3,4'"), "nginx got the caller's flashVer");
	}

	@Test
	void failuresEndTheFutureAndCancelStopsALiveDownload() throws Exception {
		final RtmpDownloader downloader = new RtmpDownloader();
		// freePort returns a port whose socket is already closed, so nothing listens there and
		// connecting fails.
		final Future<?> unreachable = downloader.download(servers.url("rtmp", LocalServers.freePort(), "vod"), null, null,
			LocalServers.STREAM, servers.output("none.flv").getPath());
		assertThrows(ExecutionException.class, () -> unreachable.get(30, TimeUnit.SECONDS));

		// The server is reachable but has no such file, so this failure comes from the stream
		// lookup.
		final Future<?> missing = downloader.download(servers.url("rtmp", servers.rtmpPort, "vod"), null, null,
			"missing.flv", servers.output("notfound.flv").getPath());
		assertThrows(ExecutionException.class, () -> missing.get(30, TimeUnit.SECONDS));

		// The directory named missing is never created, so the output file cannot be opened for
		// writing.
		final Future<?> unwritable = downloader.download(servers.url("rtmp", servers.rtmpPort, "vod"), null, null,
			LocalServers.STREAM, servers.output("missing/unwritable.flv").getPath());
		assertThrows(ExecutionException.class, () -> unwritable.get(60, TimeUnit.SECONDS), "a file that cannot be written fails the download");

		final Process publisher = servers.publishLive("cancelled");
		// The sleeps let ffmpeg start publishing and then let some audio and video arrive before
		// the cancel.
		Thread.sleep(700);
		final File file = servers.output("cancelled.flv");
		final Future<?> live = downloader.download(servers.url("rtmp", servers.rtmpPort, "live"), null, null, "cancelled", file.getPath());
		Thread.sleep(1500);
		// cancel returns true only for a task that had not finished yet, so this also shows the
		// live download was still running.
		assertTrue(live.cancel(true));
		assertTrue(live.isDone() && publisher.isAlive(), "cancel ends the download while the stream goes on");
		final FlvFile flv = new FlvFile(file);
		// FlvFile checks the header, the tag sizes and the back-pointers, so the file cut short by
		// the cancel must still end on a whole tag.
		assertTrue(flv.count(9) > 0 && flv.count(8) > 0, "what came so far is a valid FLV");
	}
}

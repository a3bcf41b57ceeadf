/*
 * Runs RtmpDownloader.main against the shared local nginx and checks both the FLV files it writes
 * and the text it prints. The main helper swaps System.out for a buffer around each call so the
 * assertions can read that text. The servers come from LocalServers.get once before the tests and
 * are the same ones the other test classes use.
 */
package com.quanoria.app.uv.downloader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The command line job: RtmpDownloader.main saves a stream of a real nginx as an FLV file. */
@Timeout(120)
class CommandLineTest {
	static LocalServers servers;

	@BeforeAll
	static void start() throws Exception {
		servers = LocalServers.get();
	}

	/** Runs main and returns what it printed. */
	static String main(String... args) throws Exception {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final PrintStream out = System.out;
		// The buffer stream autoflushes and writes UTF-8, matching the decoding at the end; the
		// finally block puts the real System.out back even when main throws, so later tests still
		// print to the console.
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			RtmpDownloader.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	@Test
	void downloadsRecordedLiveAndMissingStreams() throws Exception {
		final File vod = servers.output("vod.flv");
		// The vod application plays a 4-second recording, so at least 3500 ms between the first
		// and last media timestamps shows that nearly all of it was saved.
		final String printed = main("-url", servers.url("rtmp", servers.rtmpPort, "vod/" + LocalServers.STREAM), "-file", vod.getPath());
		assertTrue(printed.contains("Downloaded ..."), printed);
		FlvFile.assertStream(vod, 3500);

		final Process publisher = servers.publishLive("cam");
		// The pause gives ffmpeg time to start publishing before the client asks for the live
		// stream.
		Thread.sleep(1000);
		final File live = servers.output("live.flv");
		main("-url", servers.url("rtmp", servers.rtmpPort, "live/cam"), "-file", live.getPath());
		// main has already returned here, so the publisher ending within 3 s shows the download
		// ran until close to the stream's end rather than stopping early.
		assertTrue(publisher.waitFor(3, TimeUnit.SECONDS), "the download ends when the publisher stops");
		// Only 1500 ms is required because the download joins the live stream about a second after
		// publishing began.
		FlvFile.assertStream(live, 1500);

		// The timer bounds the unknown stream case: main must give up within 10 s rather than wait
		// for data that never comes.
		final long start = System.currentTimeMillis();
		main("-url", servers.url("rtmp", servers.rtmpPort, "vod/missing.flv"), "-file", servers.output("missing.flv").getPath());
		assertTrue(System.currentTimeMillis() - start < 10000, "an unknown stream ends the program");
	}

	@Test
	void argumentErrorsPrintTheMessageAndUsage() throws Exception {
		// Each call leaves out a required value; the expected text shows main prints the exception
		// message and the usage lines.
		String printed = main("-url");
		assertTrue(printed.contains("Exception: Invalid command line arguments number") && printed.contains("Arguments:"), printed);
		printed = main("-file", "x.flv");
		assertTrue(printed.contains("Exception: Argument '-url' is not found") && printed.contains("-url <rtmp_uri>"), printed);
		printed = main("-url", "rtmp://127.0.0.1/vod/x");
		assertTrue(printed.contains("Exception: Argument '-file' is not found") && printed.contains("-file < file>"), printed);
	}
}

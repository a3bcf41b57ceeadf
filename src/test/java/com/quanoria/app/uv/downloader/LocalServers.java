package com.quanoria.app.uv.downloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the real programs the download tests run against, on loopback and free ports: nginx with
 * its RTMP module (a vod application playing a folder with a short ffmpeg-made FLV, and a live
 * application), ffmpeg publishing a live stream, and the stand-ins of stubs/.
 */
final class LocalServers {
	static final String STREAM = "test.flv";

	final Path dir;
	final int rtmpPort;
	private final List<Process> processes = new ArrayList<Process>();
	private static LocalServers shared;

	/** The servers all tests share; they stop when the test JVM ends. */
	static synchronized LocalServers get() throws Exception {
		if (shared == null) {
			shared = new LocalServers();
			Runtime.getRuntime().addShutdownHook(new Thread(shared::close));
		}
		return shared;
	}

	private LocalServers() throws Exception {
		dir = Files.createTempDirectory("rtmp-test");
		dir.toFile().setReadable(true, false);
		dir.toFile().setExecutable(true, false);
		final Path media = Files.createDirectories(dir.resolve("media"));
		media.toFile().setReadable(true, false);
		media.toFile().setExecutable(true, false);
		run("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=4:size=320x240:rate=25",
			"-f", "lavfi", "-i", "sine=frequency=440:duration=4", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-g", "25",
			"-c:a", "aac", "-shortest", media.resolve(STREAM).toString());
		media.resolve(STREAM).toFile().setReadable(true, false);
		rtmpPort = freePort();
		Files.writeString(dir.resolve("nginx.conf"), String.join("\n",
			"load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;",
			"daemon off;",
			"error_log " + dir.resolve("error.log") + " info;",
			"pid " + dir.resolve("nginx.pid") + ";",
			"events { }",
			"rtmp { server { listen 127.0.0.1:" + rtmpPort + ";",
			"  application vod { play " + media + "; }",
			"  application live { live on; }",
			"} }", ""));
		start(new ProcessBuilder("nginx", "-p", dir.toString(), "-c", dir.resolve("nginx.conf").toString()));
		awaitPort(rtmpPort);
	}

	String url(String scheme, int port, String app) {
		return scheme + "://127.0.0.1:" + port + "/" + app;
	}

	/** Publishes the test file to the live application in real time (-re); the stream ends with the file. */
	Process publishLive(String name) throws IOException {
		return start(new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-i",
			dir.resolve("media").resolve(STREAM).toString(), "-c", "copy", "-f", "flv",
			"rtmp://127.0.0.1:" + rtmpPort + "/live/" + name));
	}

	/** Starts a stand-in of stubs/ (single-file Java source) and waits for its "listening" line. */
	int stub(String source, String... args) throws Exception {
		final int port = freePort();
		final List<String> cmd = new ArrayList<String>(Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "stubs/" + source, String.valueOf(port)));
		cmd.addAll(Arrays.asList(args));
		final Process p = start(new ProcessBuilder(cmd).redirectErrorStream(true));
		final BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null; ) {
			if (line.contains("listening")) {
				final Thread drain = new Thread(() -> { try { while (r.readLine() != null) { } } catch (IOException e) { } });
				drain.setDaemon(true);
				drain.start();
				return port;
			}
		}
		throw new IOException("stub " + source + " did not start");
	}

	/** Makes a self-signed key pair for a TLS stand-in, returns the PKCS12 keystore (password "changeit"). */
	Path keystore() throws Exception {
		final Path ks = dir.resolve("relay.p12");
		run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "relay", "-keyalg", "RSA",
			"-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
			"-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "changeit", "-keypass", "changeit");
		return ks;
	}

	File output(String name) {
		return dir.resolve(name).toFile();
	}

	private Process start(ProcessBuilder pb) throws IOException {
		if (!pb.redirectErrorStream()) pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("processes.log").toFile()));
		final Process p = pb.start();
		processes.add(p);
		return p;
	}

	private static void run(String... cmd) throws Exception {
		final Process p = new ProcessBuilder(cmd).inheritIO().start();
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IOException("failed: " + cmd[0]);
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void awaitPort(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("nothing listens on " + port);
	}

	private void close() {
		for (Process p : processes) p.destroy();
	}
}

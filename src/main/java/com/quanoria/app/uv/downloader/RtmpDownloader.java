/*
 * Turns "-url" and "-file" argument pairs into a server url, a stream name and a target file, then
 * passes them to download, which runs a DownloadTask on its own thread and returns it as a Future.
 * main polls that Future once a second and prints the file's current length until the task is
 * done. Before the task is built, withDefaults puts the instance logger and timeout and buffer
 * sizes into the member map, keeping caller values for everything except the logger.
 */
package com.quanoria.app.uv.downloader;

import com.quanoria.app.uv.downloader.support.common.Loggers;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

public final class RtmpDownloader {
	public static void main(String[] args) throws InterruptedException {
		final String url, path, file;

		try {
			final Map<String, String> arguments = parseArguments(args);
			validateArguments(arguments);
			/* Parse url string. */
			final String uri = arguments.get("-url");
			final int    idx = uri.lastIndexOf('/');

			url  = uri.substring(0, idx);
			path = uri.substring(idx + 1);
			/* Retrieve file path. */
			file = arguments.get("-file");
		}
		catch (Exception e) {
			System.out.println("Exception: " + e.getMessage());
			printCommandLineArguments(System.out);
			return;
		}
		final RtmpDownloader engine = new RtmpDownloader(); // start downloading
		final Future<?>          df = engine.download(url, null, null, path, file);
		// File.length returns 0 while the file does not exist yet, so early lines may report 0
		// bytes.
		while (!df.isDone()) {
			Thread.sleep(1000);
			System.out.println("Downloaded ..." + new File(file).length() + " bytes");
		}
	}

	public static void printCommandLineArguments(final PrintStream ps) {
		ps.println("Arguments: ");
		ps.println("   -url <rtmp_uri>:  required. RTMP server url (ex. rtmp://host/app/stream_name).");
		ps.println("   -file < file>:  required. Local file to save downloaded stream.");
	}

	private static Map<String, String> parseArguments(String[] args) {
		// An odd count means some flag has no value. Pairs are read as flag then value, so a
		// repeated flag keeps its last value.
		if ((args.length % 2) > 0) throw new IllegalArgumentException("Invalid command line arguments number");
		final Map<String, String> arguments = new HashMap<String, String>();
		for (int i = 0, rv = args.length / 2; i < rv; i++) {
			arguments.put(args[2 * i], args[2 * i + 1]);
		}
		return arguments;
	}

	private static Map<String, String> validateArguments(Map<String, String> arguments) {
		if (null == arguments.get("-url") ) throw new IllegalArgumentException("Argument '-url' is not found");
		if (null == arguments.get("-file")) throw new IllegalArgumentException("Argument '-file' is not found");
		return arguments;
	}

	com.quanoria.app.uv.downloader.support.logging.Logger logger = null;

	public RtmpDownloader() {
		this.setLogger(null);
		// This call runs last, so the default logger is the one kept.
		this.setDebugMode(false);
	}

	public void setDebugMode(final boolean debug) {
		logger = (debug) ? Loggers.debugLogger(0, "Downloader") : Loggers.defaultLogger();
	}

	private void setLogger(final com.quanoria.app.uv.downloader.support.logging.Logger logger) {
		this.logger = (null == logger) ? Loggers.defaultLogger() : logger;
	}

	public Future<?> download(final String url, final Object[] parameters,
		final Map<String, Object> members, final Object streamName, String fileName) {
		final DownloadTask dt = new DownloadTask(this, url, parameters,
			this.withDefaults(members), streamName, fileName);
		new Thread(dt).start();
		return dt;
	}

	private Map<String, Object> withDefaults(final Map<String, Object> members) {
		// A caller-supplied map is filled in place rather than copied.
		final Map<String, Object> m = (null == members) ? new HashMap<String, Object>() : members;

		// This entry is always overwritten, unlike the defaults below, so a caller's "logger"
		// entry is replaced by this instance's logger.
		m.put("logger", this.logger);

		this.putIfAbsent(m, "IOTimeout",    Integer.valueOf(75));
		this.putIfAbsent(m, "rcvBufSize",   Integer.valueOf(256 * 1024));
		this.putIfAbsent(m, "sndBufSize",   Integer.valueOf( 16 * 1024));
		this.putIfAbsent(m, "streamBufSize", Integer.valueOf(1024 * 1024));

		return m;
	}

	private void putIfAbsent(final Map<String, Object> m, final String p, final Object v) {
		// A key mapped to null counts as absent and receives the default.
		if (null == m || null != m.get(p)) return;
		m.put(p, v);
	}
}

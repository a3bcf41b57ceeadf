package com.quanoria.app.uv.downloader;

import com.quanoria.app.uv.downloader.support.callback.CallInvoker;
import com.quanoria.app.uv.downloader.support.callback.Callback;
import com.quanoria.app.uv.downloader.support.client.ClientConnection;
import com.quanoria.app.uv.downloader.support.client.HttpTransport;
import com.quanoria.app.uv.downloader.support.client.RtmptTransport;
import com.quanoria.app.uv.downloader.support.client.SocketTransport;
import com.quanoria.app.uv.downloader.support.common.Loggers;
import com.quanoria.app.uv.downloader.support.logging.Logger;
import com.quanoria.app.uv.downloader.support.protocol.ConnectionKeys;
import com.quanoria.app.uv.downloader.support.protocol.Transport;
import com.quanoria.app.uv.downloader.support.rtmp.DefaultNetStream;
import com.quanoria.app.uv.downloader.support.rtmp.NoOpEventListener;
import com.quanoria.app.uv.downloader.support.rtmp.RtmpConnection;
import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import com.quanoria.app.uv.downloader.support.rtmp2.RtmpUrl;
import com.quanoria.app.uv.downloader.support.serialization.DefaultObjectCreator;
import com.quanoria.app.uv.downloader.support.sink.FileStreamSink;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One download, run on its own thread: connects to the url, plays the stream into an FLV file and
 * completes when the stream or the connection ends. get() throws ExecutionException when the
 * download failed; cancel stops it and returns once the connection and the file are closed.
 */
final class DownloadTask extends FutureTask<Object> {
	private final Download download;

	DownloadTask(final RtmpDownloader downloader, final String url, final Object[] parameters,
		final Map<String, Object> members, final Object streamName, final String fileName) {
		this(new Download(url, parameters, members, streamName, fileName));
	}

	private DownloadTask(final Download download) {
		super(download);
		this.download = download;
	}

	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		// The download thread is not interrupted: it is told to end, and closes what it opened.
		final boolean cancelled = super.cancel(false);
		if (cancelled) download.cancel();
		return cancelled;
	}

	/**
	 * The work of the task. It is also the client of the connection, the listener of the connection
	 * and of the stream, and the method invoker when the caller gave none.
	 */
	private static final class Download extends NoOpEventListener implements Callable<Object>, ClientConnection, CallInvoker {
		/** Statuses after which the download ends; any status of level "error" ends it too. */
		private static final List<String> END_CODES = Arrays.asList(
			"NetConnection.Connect.Closed", "NetConnection.Connect.Failed", "NetConnection.Connect.Rejected",
			"NetConnection.Connect.AppShutdown", "NetConnection.Connect.InvalidApp",
			"NetStream.Play.Stop", "NetStream.Play.StreamNotFound", "NetStream.Play.Failed",
			"NetStream.Play.UnpublishNotify", "NetStream.Play.Complete", "NetStream.Failed");

		private final String url;
		private final Object[] parameters;
		private final Map<String, Object> config;
		private final Object streamName;
		private final String fileName;
		private final CountDownLatch finished = new CountDownLatch(1);
		private Logger logger = Loggers.defaultLogger();

		/** 0 connecting, 1 connected, 2 ended; guarded by this. */
		private int phase = 0;
		private boolean started = false;
		private String failure = null;

		Download(final String url, final Object[] parameters, final Map<String, Object> members, final Object streamName, final String fileName) {
			this.url = url;
			this.parameters = parameters;
			this.config = members;
			this.streamName = streamName;
			this.fileName = fileName;
		}

		public Object call() throws Exception {
			synchronized (this) {
				if (phase == 2) return null;
				started = true;
			}
			final ExecutorService dispatcher = Executors.newSingleThreadExecutor();
			final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
			final RtmpConnection connection = new RtmpConnection();
			final DefaultNetStream session = new DefaultNetStream();
			Transport transport = null;
			FileStreamSink sink = null;
			try {
				final String scheme = RtmpUrl.parse(url).protocol.toLowerCase();
				final RtmpUrl rtmpUrl = RtmpUrl.parse(url, "rtmps".equals(scheme) ? 443 : scheme.startsWith("rtmpt") ? 80 : 1935);
				fillDefaults(scheme);
				logger = (Logger) config.get("logger");
				transport = createTransport(scheduler, scheme, rtmpUrl.host, rtmpUrl.port);

				logger.log(1, "Connecting", null, url, streamName, fileName);
				connection.setDispatcher(dispatcher);
				connection.setLogger(logger);
				connection.connect(this, transport, url, rtmpUrl.getPath(), this, parameters);

				if (awaitPhase(1)) {
					sink = new FileStreamSink(fileName);
					connection.createStream(this, session, this);
					connection.play(session, sink, (streamName instanceof Object[]) ? (Object[]) streamName : new Object[] { streamName });
					awaitPhase(2);
				}
			} finally {
				end(null);
				try {
					// The connection closes first, and the read thread stops, so nothing reaches
					// the file after it is closed.
					connection.closeStream(session);
					if (connection.getState() != 5) connection.notifyStatus(null);
					if (transport != null) transport.close();
					scheduler.shutdownNow();
					scheduler.awaitTermination(5, TimeUnit.SECONDS);
					if (sink != null) sink.close();
				} finally {
					scheduler.shutdownNow();
					dispatcher.shutdown();
					finished.countDown();
				}
			}
			if (failure != null) {
				logger.log(0, "Download failed", null, url, streamName, failure);
				throw new IOException(failure);
			}
			logger.log(1, "Download finished", null, url, streamName, fileName);
			return null;
		}

		/** Ends a running download and waits until it has closed the connection and the file. */
		void cancel() {
			end(null);
			try {
				if (isStarted()) finished.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		private synchronized boolean isStarted() {
			return started;
		}

		/** Sets every key the connection, the channel and the transports read and the caller left out. */
		private void fillDefaults(final String scheme) {
			putIfAbsent("logger", Loggers.defaultLogger());
			putIfAbsent("methodInvoker", this);
			putIfAbsent("windowAcknowledgementSize", Integer.valueOf(128 * 1024));
			putIfAbsent("fpad", Boolean.FALSE);
			putIfAbsent("flashVer", "LNX 9,0,124,2");
			putIfAbsent("videoCodecs", Integer.valueOf(252));
			putIfAbsent("audioCodecs", Integer.valueOf(3191));
			putIfAbsent("videoFunction", Integer.valueOf(1));
			putIfAbsent("capabilities", Integer.valueOf(15));
			putIfAbsent("handshakeTimeout", Integer.valueOf(30));
			putIfAbsent("inactivityTimeout", Integer.valueOf(30));
			putIfAbsent("maxRtmpPacketSize", Integer.valueOf(2 * 1024 * 1024));
			putIfAbsent("enableMediaStreamAbsoluteTimestamp", Boolean.FALSE);
			putIfAbsent("objectCreator", new DefaultObjectCreator());
			// rtmpe and rtmpte ask the handshake for encryption.
			if (scheme.endsWith("e")) putIfAbsent(ConnectionKeys.USE_ENCRYPTION, Boolean.TRUE);
		}

		private void putIfAbsent(final String key, final Object value) {
			if (null == config.get(key)) config.put(key, value);
		}

		private Transport createTransport(final ScheduledExecutorService scheduler, final String scheme, final String host, final int port) {
			if ("rtmp".equals(scheme) || "rtmpe".equals(scheme)) {
				return new SocketTransport(scheduler, config, host, port);
			}
			if ("rtmpt".equals(scheme) || "rtmpte".equals(scheme) || "rtmps".equals(scheme)) {
				final boolean secure = "rtmps".equals(scheme);
				return Boolean.TRUE.equals(config.get(ConnectionKeys.USE_HTTP_URL_CONNECTION))
					? new HttpTransport(scheduler, config, secure, host, port)
					: new RtmptTransport(scheduler, config, secure, host, port);
			}
			throw new IllegalArgumentException("Unsupported protocol: " + scheme);
		}

		/** Waits until the phase is reached or passed; true when it is exactly that phase. */
		private synchronized boolean awaitPhase(final int p) throws InterruptedException {
			while (phase < p) wait();
			return phase == p;
		}

		private synchronized void end(final String error) {
			if (phase == 2) return;
			failure = error;
			phase = 2;
			notifyAll();
		}

		private synchronized void connected() {
			if (phase == 0) phase = 1;
			notifyAll();
		}

		// ClientConnection

		public Map getConfig() {
			return config;
		}

		public AmfVersion getAmfVersion() {
			return AmfVersion.AMF0;
		}

		// Listener of the connection and of the stream

		@Override
		public void onInfo(final Map info) {
			logger.log(1, "Status", null, info);
			final Object code = info.get("code");
			final boolean error = "error".equals(info.get("level"));
			if ("NetConnection.Connect.Success".equals(code)) {
				connected();
			} else if (error || END_CODES.contains(code)) {
				// A connection that closes before the stream ended is a failure too.
				end((error || "NetConnection.Connect.Closed".equals(code)) ? code + ": " + info.get("description") : null);
			}
		}

		/** onPlayStatus, such as NetStream.Play.Complete. */
		@Override
		public void onCommand(final Map statusInfo) {
			onInfo(statusInfo);
		}

		@Override
		public void onNotice(final String msg) {
			logger.log(0, msg, null);
		}

		// CallInvoker: the client has no methods for the server to call.

		public void invoke(final Object command, final String operation, final Callback callback, final Object... arguments) {
			// Shared object messages come without a callback.
			if (callback != null) callback.onFailure(new NoSuchMethodException(operation));
		}
	}
}

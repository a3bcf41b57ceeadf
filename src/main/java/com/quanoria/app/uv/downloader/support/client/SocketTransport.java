package com.quanoria.app.uv.downloader.support.client;

import com.quanoria.app.uv.downloader.support.crypto.StreamCipher;
import com.quanoria.app.uv.downloader.support.io.RCInputStream;
import com.quanoria.app.uv.downloader.support.io.RCOutputStream;
import com.quanoria.app.uv.downloader.support.protocol.ConnectionKeys;
import com.quanoria.app.uv.downloader.support.protocol.ReadListener;
import com.quanoria.app.uv.downloader.support.protocol.Schemes;
import com.quanoria.app.uv.downloader.support.protocol.Transport;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The &lt;tt&gt;SocketTransport&lt;/tt&gt; class represents communication link
 * that uses TCP sockets for transmission.
 */
public final class SocketTransport extends TransportSession implements Transport {

  /** URL host. */
  private String host = null;

  /** URL port. */
  private int port = 0;

  /** Remote host. */
  private String remoteHost = null;

  /** Remote port. */
  private int remotePort = 0;

  /** Socket. */
  private Socket socket = null;

  /** Input stream. */
  InputStream inputStream = null;

  /** Output stream. */
  private OutputStream outputStream = null;

  /** Timeout task to be called periodically to check for new socket data. */
  private Runnable pollTask = null;

  /** Executor service to which the read task is submitted. */
  private ScheduledExecutorService scheduler = null;

  /** Future of the read task. */
  private ScheduledFuture pollFuture = null;

  /** Constructor. */
  public SocketTransport(final ScheduledExecutorService scheduler, final String host,
      final int port) {
    // Uses the RTMP scheme and an empty property map.
    super();
    this.scheduler = scheduler;
    this.host = host;
    this.port = port;
  }

  /**
   * Constructor.
   * 
   * @param scheduler Executor service to which some periodic tasks are
   *          submitted
   * @param properties connection properties
   * @param host URL host
   * @param port URL port
   */
  public SocketTransport(final ScheduledExecutorService scheduler, final Map properties,
      final String host, final int port) {
    super(Schemes.RTMP, properties);
    this.scheduler = scheduler;
    this.host = host;
    this.port = port;
  }

  /**
   * Constructor.
   * 
   * @param scheduler Executor service to which some periodic tasks are
   *          submitted
   * @param socket client socket
   */
  public SocketTransport(final ScheduledExecutorService scheduler, final Socket socket) {
    // For an accepted socket, the local address and port become host and port, and the peer
    // supplies the remote pair. Because the socket is already set, connect() does not open a new
    // one.
    this(scheduler, socket.getLocalAddress().getHostName(), socket.getLocalPort());
    this.socket = socket;
    remoteHost = socket.getInetAddress().getHostName();
    remotePort = socket.getPort();
  }

  /**
   * Constructor.
   * 
   * @param scheduler Executor service to which some periodic tasks are
   *          submitted
   * @param properties connection properties
   * @param socket client socket
   */
  public SocketTransport(final ScheduledExecutorService scheduler, final Map properties,
      final Socket socket) {
    this(scheduler, properties, socket.getLocalAddress().getHostName(), socket.getLocalPort());
    this.socket = socket;
    remoteHost = socket.getInetAddress().getHostName();
    remotePort = socket.getPort();
  }

  // ---------------------------------------------------------------------------

  /** @inheritDoc */
  public String getRemoteHost() {
    return remoteHost;
  }

  /** @inheritDoc */
  public int getRemotePort() {
    return remotePort;
  }

  /** @inheritDoc */
  public String getHost() {
    return host;
  }

  /** @inheritDoc */
  public int getPort() {
    return port;
  }

  /** @inheritDoc */
  public void connect(final ReadListener listener) throws IOException {
    // A socket is opened only when none was passed in. It goes through the configured proxy, or
    // connects directly when none is set.
    if (socket == null) {
      try {
        socket = new Socket(getProxy());
        socket.connect(new InetSocketAddress(host, port));
      } catch (final Exception e) {
        // The message names the target host and port. The underlying exception is not attached.
        throw new IOException("Failed to connect to the '" + host + ":" + port + "'");
      }
    }

    // Counting wrappers feed the bandwidth counter on every read and write.
    inputStream = new CountingInputStream(this, socket.getInputStream());
    outputStream = new CountingOutputStream(this, socket.getOutputStream());

    // Without a listener there is no poll task, so start() schedules nothing.
    if (listener != null) {
      pollTask = new ReadTask(this, listener);
    }
  }

  /** @inheritDoc */
  public void start() {
    // Must run after connect(), because it wraps the streams connect() created. Any non-null value
    // enables encryption. The counting streams sit beneath the cipher, so they count the encrypted
    // bytes.
    if (getProperties().get(ConnectionKeys.USE_ENCRYPTION) != null) {
      inputStream = new RCInputStream(
          inputStream, (StreamCipher) getProperties().get(ConnectionKeys.ENCRYPTION_IN));
      outputStream = new RCOutputStream(
          outputStream, (StreamCipher) getProperties().get(ConnectionKeys.ENCRYPTION_OUT));
    }

    if (pollTask != null) {
      // The first read check runs at once, then repeats every IO timeout (50 ms by default).
      pollFuture = scheduler.scheduleAtFixedRate(pollTask, 0L, getIoTimeout(),
          TimeUnit.MILLISECONDS);
    }
  }

  /** @inheritDoc */
  public InputStream getInputStream() {
    return inputStream;
  }

  /** @inheritDoc */
  public OutputStream getOutputStream() {
    return outputStream;
  }

  /** @inheritDoc */
  public void close() {
    // The poll task is cancelled before the streams close, so no new run starts on a closing
    // stream.
    if (pollFuture != null) {
      pollFuture.cancel(true);
    }
    pollFuture = null;
    scheduler = null;
    // Each close has its own try block, so one failure does not skip closing the rest.
    try {
      if (inputStream != null) {
        inputStream.close();
      }
    } catch (final Exception e) {
      // ignore
    }
    try {
      if (outputStream != null) {
        outputStream.close();
      }
    } catch (final Exception e) {
      // ignore
    }
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (final Exception e) {
      // ignore
    }
    // A null inputStream makes any ReadTask run still in flight return without reading.
    inputStream = null;
    outputStream = null;
    socket = null;
  }

}

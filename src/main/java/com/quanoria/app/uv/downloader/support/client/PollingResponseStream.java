package com.quanoria.app.uv.downloader.support.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * InputStream over an RTMPT polling response. The first byte of each response body is taken as the
 * poll-interval hint, and empty polls are answered with idle requests.
 */
final class PollingResponseStream extends InputStream {

  /** Input stream. */
  private InputStream is = null;

  /** Bytes of the current response body not read yet. */
  private int left = 0;

  /** Last poll time. */
  private long lastPollTime = 0L;

  final HttpTransport transport;

  // -- Creation ---------------------------------------------------------------

  /**
   * Constructor.
   * 
   * @param transport the transport
   */
  public PollingResponseStream(final HttpTransport transport) {
    this.transport = transport;
  }

  // ---------------------------------------------------------------------------

  public int available() throws IOException {
    if (left > 0) {
      return left;
    } else {
      try {
        final HttpURLConnection connection = transport.connections.poll();
        final int available = connection == null ? 0 : connection.getContentLength();
        // The first body byte is consumed here and turned into the poll interval, so one byte
        // fewer is reported. A content length of 10 reports 9.
        if (available > 0) {
          is = new CountingInputStream(transport, connection.getInputStream());
          transport.pollInterval = RtmptCodec.decodeInterval(is.read());
          return left = available - 1;
        } else {
          // The first empty poll only records the time. After that, an idle request is queued once
          // more than 40 ms have passed since the last one.
          final long now = System.currentTimeMillis();
          if (lastPollTime == 0L) {
            lastPollTime = now;
          } else if ((now - lastPollTime) > 40L) {
            lastPollTime = now;
            transport.setConnection(transport.sendIdle());
          }
        }
      } catch (final Exception e) {
        // Any failure is printed and passed on to the reader.
        e.printStackTrace();
        throw new IOException(e.getMessage(), e);
      }
      return 0;
    }
  }

  /**
   * Reads go to the stream that available() creates, so available() must have seen content before
   * the first read.
   */
  public int read() throws IOException {
    left--;
    return is.read();
  }

  public int read(final byte[] b, final int off, final int len) throws IOException {
    final int n = is.read(b, off, len);
    if (n > 0) {
      left -= n;
    }
    return n;
  }

}

package com.quanoria.app.uv.downloader.support.client;

import com.quanoria.app.uv.downloader.support.protocol.ReadListener;

/** The timeout task to be called periodically to check for socket data. */
final class ReadTask implements Runnable {

  private final ReadListener listener;

  final SocketTransport transport;

  // -- Creation ---------------------------------------------------------------

  /**
   * Constructor.
   * 
   * @param transport the socket transport
   * @param listener read listener
   */
  public ReadTask(final SocketTransport transport, final ReadListener listener) {
    this.transport = transport;
    this.listener = listener;
  }

  // ---------------------------------------------------------------------------

  /** @inheritDoc */
  public void run() {
    // Returns quietly once close() has cleared the stream.
    if (transport.inputStream == null) {
      return;
    }
    // If available() fails, the listener is still called, with a length of 0.
    int available = 0;
    try {
      available = transport.inputStream.available();
    } catch (final Exception e) {
      // ignore
    }
    // Bytes the listener leaves unread stay on the stream and are reported again on the next run.
    listener.onData(transport.inputStream, available);
  }

}

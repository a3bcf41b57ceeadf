package com.quanoria.app.uv.downloader.support.client;

import com.quanoria.app.uv.downloader.support.crypto.StreamCipher;
import com.quanoria.app.uv.downloader.support.io.BoundedInputStream;
import com.quanoria.app.uv.downloader.support.io.RCInputStream;
import com.quanoria.app.uv.downloader.support.protocol.ReadListener;
import java.io.InputStream;

/**
 * This task is periodically called to poll the connection for incoming data
 * and to send an idle request once the idle deadline has passed.
 */
final class PollTask implements Runnable {

  private final ReadListener listener;

  private StreamCipher encryption;

  final RtmptTransport transport;

  // -- Creation ---------------------------------------------------------------

  /**
   * Constructor.
   * 
   * @param transport the transport
   * @param listener read listener
   */
  public PollTask(final RtmptTransport transport, final ReadListener listener) {
    this.transport = transport;
    this.listener = listener;
  }

  // ---------------------------------------------------------------------------

  /**
   * Sets encryption.
   * 
   * @param encryption encryption algorithm
   */
  public void setEncryption(final StreamCipher encryption) {
    this.encryption = encryption;
  }

  /** @inheritDoc */
  public void run() {
    // The time is taken before the poll, so the idle-deadline check uses the start of this run.
    final long now = System.currentTimeMillis();

    try {
      final InputStream response = transport.connection.getInputStream();
      // A response is read only when one is awaited and bytes have arrived.
      if (transport.awaitingResponse && (response.available() > 0)) {
        final int length = transport.readResponseLength(response);
        // The flag is cleared once the length is read, so later runs do not parse the same
        // response again.
        transport.awaitingResponse = false;

        // The listener sees exactly length bytes, decrypted when encryption is set. An empty
        // response is reported as onData(null, 0).
        if (length > 0) {
          listener.onData(new BoundedInputStream(encryption == null ? response
              : new RCInputStream(response, encryption), length), length);
        } else {
          listener.onData(null, 0);
        }
      }

      // Idle is sent whenever the deadline has passed, whether or not a response arrived.
      if (now > transport.idleDeadline) {
        transport.sendIdle();
      }
    } catch (RtmptIOException e) {
      listener.onError(e.getMessage());
    } catch (final Exception e) {
      // Other failures stop waiting for the current response and are passed to the listener.
      transport.awaitingResponse = false;
      listener.onError(e.getMessage());
    }
  }

}

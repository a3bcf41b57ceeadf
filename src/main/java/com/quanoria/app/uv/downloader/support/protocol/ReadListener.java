package com.quanoria.app.uv.downloader.support.protocol;

import java.io.InputStream;

/**
 * The &lt;tt&gt;ReadListener&lt;/tt&gt; interface represents some multicast
 * delegate for the read event.
 */
public interface ReadListener {

  /** Idle event handler. */
  void onIdle();

  /** Data event handler. */
  void onData(InputStream inputStream, int length);

  /** Error event handler. */
  void onError(String message);

}

package com.quanoria.app.uv.downloader.support.protocol;

/** Callback for bandwidth counting. */
public interface BandwidthListener {

  /** Signals that an input operation has read X bytes. */
  void reportBytesIn(long bytes);

  /** Signals that an output operation wrote X bytes. */
  void reportBytesOut(long bytes);

}

/*
 * Implements BandwidthListener by ignoring every report, for callers needing a listener without
 * counting.
 */
package com.quanoria.app.uv.downloader.support.protocol;

public class NoOpBandwidthListener implements BandwidthListener {

  public void reportBytesIn(final long bytes) {
    // do nothing
  }

  public void reportBytesOut(final long bytes) {
    // do nothing
  }

}

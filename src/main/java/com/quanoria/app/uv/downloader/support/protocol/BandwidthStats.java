package com.quanoria.app.uv.downloader.support.protocol;

/** Byte counts and times of a transport's traffic. */
public interface BandwidthStats {

  /** Sets the listener told each time a byte-count window is crossed. */
  void setListener(BandwidthListener listener);

  /** @return bytes read */
  long getBytesIn();

  /** @return bytes written */
  long getBytesOut();

  /** @return raw (control) bytes read */
  long getRawBytesIn();

  /** @return raw (control) bytes written */
  long getRawBytesOut();

  /** @return time of the last read, in milliseconds */
  long getLastInTime();

  /** @return time of the last write, in milliseconds */
  long getLastOutTime();

}

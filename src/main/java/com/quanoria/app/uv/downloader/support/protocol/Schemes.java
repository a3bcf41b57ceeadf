package com.quanoria.app.uv.downloader.support.protocol;

/**
 * Scheme names are lower case, as Transport.getScheme() requires.
 */
public final class Schemes {

  /** RTMP scheme. */
  public final static String RTMP = "rtmp";

  /** RTMPT scheme (supports tunneling). */
  public final static String RTMPT = "rtmpt";

  /** RTMPS scheme. */
  public final static String RTMPS = "rtmps";

  /** RTMPE scheme (supports encryption). */
  public final static String RTMPE = "rtmpe";

  /** RTMPTE scheme (supports tunneling and encryption). */
  public final static String RTMPTE = "rtmpte";

  // -----------------------------------------------------------------------------

  /** Prevent instantiation. */
  private Schemes() {
    super();
  }

}

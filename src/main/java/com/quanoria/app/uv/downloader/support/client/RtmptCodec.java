package com.quanoria.app.uv.downloader.support.client;

import com.quanoria.app.uv.downloader.support.io.NumberReader;

/**
 * This class holds magical constants.
 */
public final class RtmptCodec {

  public static final String POST = "POST";
  public static final String HTTP_VERSION = "HTTP/1.1";
  public static final String SERVER = "Server";
  public static final String USER_AGENT = "User-Agent";
  public static final String HOST = "Host";
  public static final String CACHE_CONTROL = "Cache-Control";
  public static final String CONNECTION = "Connection";
  public static final String CONTENT_TYPE = "Content-Type";
  public static final String CONTENT_LENGTH = "Content-Length";

  public static final String NO_CACHE = "no-cache";
  public static final String KEEP_ALIVE = "Keep-Alive";
  public static final String SHOCKWAVE_FLASH = "Shockwave Flash";
  public static final String FLASHCOM_VERSION = "FlashCom/2.0.4";
  public static final String CONTENT_TYPE_AMF = "application/x-amf";
  public static final String CONTENT_TYPE_FCS = "application/x-fcs";
  public static final String FCS_IDENT_PATH = "/fcs/ident";

  public static final String OPEN = "open";
  public static final String SEND = "send";
  public static final String IDLE = "idle";
  public static final String CLOSE = "close";

  /**
   * String.getBytes() uses the platform default charset. These two values are plain ASCII.
   */
  public static final byte[] HTTP_POST = POST.getBytes();
  public static final byte[] HTTP_HTTP11 = HTTP_VERSION.getBytes();

  public static final byte SPACE = ' ';

  /**
   * This is the same array instance as NumberReader.CRLF, so changes to either are seen
   * through both.
   */
  public final static byte HTTP_CRLF[] = NumberReader.CRLF;

  /**
   * Outputs the appropriate polling interval for the number of packages binned
   * in the incoming frame.
   * 
   * @param packages packages in the frame
   */
  public static int decodeInterval(final int packages) {
    // Every listed case equals 20 * packages, for example 9 gives 180. Only 0 differs from the
    // default, giving 20 instead of 0. Other counts use the default, so 4 gives 80.
    switch (packages) {
      case 33:
        return 660;
      case 17:
        return 340;
      case 9:
        return 180;
      case 5:
        return 100;
      case 3:
        return 60;
      case 0:
      case 1:
        return 20;
      default:
        return 20 * packages;
    }
  }

  /**
   * Builds an RTMPT-compatible request path.
   * 
   * @param command command
   * @param sessionId session id
   * @param requestId request id
   * @return string
   */
  public static String buildPath(final String command, final String sessionId,
      final int requestId) {
    // For example, ("send", "abc", 3) gives "/send/abc/3". A null sessionId is appended as "null".
    final StringBuilder sb = new StringBuilder();
    sb.append('/');
    sb.append(command).append('/');
    sb.append(sessionId).append('/');
    sb.append(requestId);
    return sb.toString();
  }

  // -----------------------------------------------------------------------------

  /** Prevent instantiation. */
  private RtmptCodec() {
    super();
  }

}

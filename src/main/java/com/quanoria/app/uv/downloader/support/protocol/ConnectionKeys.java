package com.quanoria.app.uv.downloader.support.protocol;

/**
 * The &lt;tt&gt;ConnectionKeys&lt;/tt&gt; class contains keys for the
 * connection properties.
 */
public final class ConnectionKeys {

  /**
   * Milliseconds to wait before checking for new data.
   * 
   * Use int value.
   */
  public static final String IO_TIMEOUT = "IOTimeout";

  /**
   * Proxy to use.
   * 
   * Use java.net.Proxy value.
   */
  public static final String PROXY = "proxy";

  /**
   * Use tunneling.
   * 
   * Use boolean.TRUE value to enable this feature.
   */
  public static final String USE_TUNNELING = "useTunneling";

  /**
   * Use HTTP URL connection.
   * 
   * Use boolean.TRUE value to enable this feature.
   */
  public static final String USE_HTTP_URL_CONNECTION = "useHttpUrlConnection";

  /**
   * Enable FCS ident.
   * 
   * Use boolean.TRUE value to enable this feature.
   */
  public static final String ENABLE_RTMPT_FCS_IDENT = "enableRtmptFcsIdent";

  /**
   * Maximum upload bandwidth.
   * 
   * Use int value.
   */
  public static final String MAX_UPLOAD_BANDWIDTH = "maxUploadBandwidth";

  /** Any non-null value enables encryption of the streams. */
  public final static String USE_ENCRYPTION = "__use_encryption__";

  /** Encryption for the incoming stream. */
  public final static String ENCRYPTION_IN = "__encryption_in__";

  /** Encryption for the outgoing stream. */
  public final static String ENCRYPTION_OUT = "__encryption_out__";

  // -----------------------------------------------------------------------------

  /** Prevent instantiation. */
  private ConnectionKeys() {
    // Only the static keys are used; the class is never instantiated. USE_ENCRYPTION is enabled by
    // any non-null value, including Boolean.FALSE.
    super();
  }

}

package com.quanoria.app.uv.downloader.support.protocol;

import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import java.util.HashMap;
import java.util.Map;

/**
 * The &lt;tt&gt;Messages&lt;/tt&gt; class contains helper methods to build
 * common used objects.
 */
public final class Messages {

  /** Connection application. */
  public final static String APP = "app";

  /** Client on firewall. */
  public final static String FPAD = "fpad";

  /** Page URL. */
  public final static String PAGE_URL = "pageUrl";

  /** SWF URL. */
  public final static String SWF_URL = "swfUrl";

  /** TC URL. */
  public final static String TC_URL = "tcUrl";

  /** Flash player version. */
  public final static String FLASH_VER = "flashVer";

  /** Supported audio codecs as an int. */
  public final static String AUDIO_CODECS = "audioCodecs";

  /** Supported video codecs as an int. */
  public final static String VIDEO_CODECS = "videoCodecs";

  /** Supported special video functions as an int. */
  public final static String VIDEO_FUNCTION = "videoFunction";

  /** Client capabilities as an int. */
  public final static String CAPABILITIES = "capabilities";

  /** The AMF version to use in messages. */
  public final static String OBJECT_ENCODING = "objectEncoding";

  /**
   * Builds connection parameters for the NetConnection.connect() call.
   * 
   * @param app app
   * @param fpad fpad
   * @param pageUrl page URL
   * @param swfUrl SWF URL
   * @param tcUrl tc URL
   * @param flashVer flash version
   * @param videoCodecs video codecs
   * @param audioCodecs audio codecs
   * @param videoFunction video function
   * @param capabilities capabilities
   * @param encoding AMF encoding
   * @return map
   */
  public static Map buildConnectParams(final String app, final boolean fpad, final String pageUrl,
      final String swfUrl, final String tcUrl, final String flashVer, final int videoCodecs,
      final int audioCodecs, final int videoFunction, final int capabilities,
      final AmfVersion encoding) {

    // Eleven entries fit in capacity 16 without a resize. The boolean and int arguments are stored
    // boxed.
    final Map params = new HashMap(16);
    params.put(APP, app);
    params.put(FPAD, fpad);
    params.put(PAGE_URL, pageUrl);
    params.put(SWF_URL, swfUrl);
    params.put(TC_URL, tcUrl);
    params.put(FLASH_VER, flashVer);
    params.put(VIDEO_CODECS, videoCodecs);
    params.put(AUDIO_CODECS, audioCodecs);
    params.put(VIDEO_FUNCTION, videoFunction);
    params.put(CAPABILITIES, capabilities);
    // AMF0 maps to 0. Every other value, null included, maps to 3.
    params.put(OBJECT_ENCODING, encoding == AmfVersion.AMF0 ? 0 : 3);
    return params;
  }

  /**
   * Builds a generic status message.
   * 
   * @param code code
   * @param level level
   * @param description description
   * @return map
   */
  public static Map buildStatus(final String code, final String level, final String description) {
    // The keys "code", "level" and "description" are the fields every status map shares. Each call
    // returns a new mutable map, so callers may add entries.
    final Map status = new HashMap(8);
    status.put("code", code);
    status.put("level", level);
    status.put("description", description);
    return status;
  }

  /**
   * Builds an error message.
   * 
   * @param code code
   * @param description description
   * @return map
   */
  public static Map buildError(final String code, final String description) {
    // Level "error".
    return buildStatus(code, "error", description);
  }

  /**
   * Builds an info (status) message.
   * 
   * @param code code
   * @param description description
   * @return map
   */
  public static Map buildStatusInfo(final String code, final String description) {
    // Level "status".
    return buildStatus(code, "status", description);
  }

  /**
   * Builds a status message with details.
   * 
   * @param code code
   * @param description description
   * @param details details
   * @param clientId client identifier
   * @return map
   */
  public static Map buildStatusDetails(final String code, final String description,
      final String details, final String clientId) {
    // A status-level map with the extra keys "details" and "clientid", both lower case.
    final Map status = buildStatus(code, "status", description);
    status.put("details", details);
    status.put("clientid", clientId);
    return status;
  }

  // -----------------------------------------------------------------------------

  /** Prevent instantiation. */
  private Messages() {
    super();
  }

}

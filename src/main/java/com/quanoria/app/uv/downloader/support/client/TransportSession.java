/*
 * Base class for transports that holds the connection scheme, the property map and a bandwidth
 * counter. The counter is exposed through getStats and fed by the control-byte helpers. Subclasses
 * supply the host and port, which toString joins with the scheme. The property accessors read
 * typed values from the map and fall back to a default when a key is missing or holds the wrong
 * type.
 */
package com.quanoria.app.uv.downloader.support.client;

import com.quanoria.app.uv.downloader.support.protocol.BandwidthStats;
import com.quanoria.app.uv.downloader.support.protocol.Schemes;
import com.quanoria.app.uv.downloader.support.protocol.Transport;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * The &lt;tt&gt;TransportSession&lt;/tt&gt; class represents an abstract
 * Transport Session object.
 */
public abstract class TransportSession implements Transport {

  /** A zero byte. */
  protected final static byte[] EMPTY_PAYLOAD = new byte[] { 0 };

  /** Default timeout. */
  protected final static long DEFAULT_TIMEOUT = 30 * 1000L;

  /** Connection scheme. */
  private final String scheme;

  /** Connection properties. */
  private final Map properties;

  /** Bandwidth counter. */
  BandwidthCounter bandwidth = null;

  // -- Creation ---------------------------------------------------------------

  /**
   * Constructor.
   */
  public TransportSession() {
    // Defaults to the RTMP scheme with an empty property map.
    this(Schemes.RTMP, null);
  }

  /**
   * Constructor.
   * 
   * @param scheme connection scheme
   * @param properties connection properties
   */
  public TransportSession(final String scheme, final Map properties) {
    this(scheme, properties, new BandwidthCounter());
  }

  /**
   * Constructor.
   * 
   * @param scheme connection scheme
   * @param properties connection properties
   * @param bandwidth bandwidth counter
   */
  public TransportSession(final String scheme, final Map properties,
      final BandwidthCounter bandwidth) {
    this.scheme = scheme;
    // A null map is replaced by an empty one so the accessors can always call get; a given map is
    // kept by reference, so later changes by the caller are seen here.
    this.properties = properties == null ? new HashMap(4) : properties;
    this.bandwidth = bandwidth;
  }

  // ---------------------------------------------------------------------------

  public final String getScheme() {
    return scheme;
  }

  public Map getProperties() {
    return properties;
  }

  /** @inheritDoc */
  public BandwidthStats getStats() {
    return bandwidth;
  }

  /** @inheritDoc */
  @Override
  public String toString() {
    final StringBuilder s = new StringBuilder();
    s.append(getScheme()).append("://");
    s.append(getHost()).append(':');
    s.append(getPort());
    return s.toString();
  }

  // ---------------------------------------------------------------------------

  protected final void addControlBytesIn(final int bytes) {
    bandwidth.addControlBytesIn(bytes);
  }

  protected final void addControlBytesOut(final int bytes) {
    bandwidth.addControlBytesOut(bytes);
  }

  // -- Property accessors -----------------------------------------------------

  protected final int getIoTimeout() {
    try {
      // SocketTransport uses this as the period, in milliseconds, of its read task.
      return ((Integer) getProperties().get(
          com.quanoria.app.uv.downloader.support.protocol.ConnectionKeys.IO_TIMEOUT)).intValue();
    } catch (final Exception e) {
      // A missing key gives a NullPointerException on unboxing and a non-Integer value gives a
      // ClassCastException; both yield 50 ms.
      return 50;
    }
  }

  protected final Proxy getProxy() {
    final Object proxy = getProperties().get(
        com.quanoria.app.uv.downloader.support.protocol.ConnectionKeys.PROXY);
    boolean b = proxy != null;
    // The instanceof test alone also rejects null, and any non-Proxy value means a direct
    // connection.
    b = b && proxy instanceof Proxy;
    return b ? (Proxy) proxy : Proxy.NO_PROXY;
  }

  protected final boolean isIdentEnabled() {
    final Object fcsIdent = getProperties().get(
        com.quanoria.app.uv.downloader.support.protocol.ConnectionKeys.ENABLE_RTMPT_FCS_IDENT);
    boolean b = fcsIdent != null;
    b = b && fcsIdent instanceof Boolean;
    // Only a Boolean value counts; a missing key or a string such as "true" gives false.
    return b ? ((Boolean) fcsIdent).booleanValue() : false;
  }

}

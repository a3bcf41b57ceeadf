package com.quanoria.app.uv.downloader.support.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The &lt;tt&gt;Transport&lt;/tt&gt; interface represents some
 * abstract transport layer.
 */
public interface Transport {

  /**
   * Returns protocol name.<br>
   * Protocol should be lower case.
   * 
   * @return protocol name
   */
  String getScheme();

  /**
   * Returns the remote host name.
   * 
   * @return string
   */
  String getRemoteHost();

  /**
   * Returns the remote port number.
   * 
   * @return int
   */
  int getRemotePort();

  /**
   * Returns URL host.
   * 
   * @return transport URL host
   */
  String getHost();

  /**
   * Returns URL port.
   * 
   * @return transport URL port
   */
  int getPort();

  /** @return transport statistics */
  BandwidthStats getStats();

  /** @return connection properties */
  Map getProperties();

  /**
   * Connects to the server.
   * 
   * @param listener listener for events originating from the server
   * @throws IOException
   */
  void connect(ReadListener listener) throws IOException;

  /** Finalizes bringing the connection up. */
  void start();

  /**
   * Returns the input stream for the connection.
   * 
   * @return input stream
   */
  InputStream getInputStream();

  /**
   * Returns the output stream for the connection.
   * 
   * @return output stream
   */
  OutputStream getOutputStream();

  /** Closes the transport and releases all associated resources. */
  void close();

}

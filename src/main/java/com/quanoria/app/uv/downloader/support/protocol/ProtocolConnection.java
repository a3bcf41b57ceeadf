package com.quanoria.app.uv.downloader.support.protocol;

import com.quanoria.app.uv.downloader.support.amf.AmfContext;
import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.message.HeaderInfo;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;
import java.io.IOException;
import java.util.Map;

/**
 * The &lt;tt&gt;Session&lt;/tt&gt; interface represents communication
 * controller that performs processing of incoming data and prepares outgoing
 * data.
 */
public interface Session {

  /**
   * Receives the session events listed in SessionListener.
   */
  void setListener(SessionListener listener);

  /**
   * Starts session.
   * 
   * @param transport transport
   */
  void connect(Transport transport) throws IOException;

  /**
   * Opens session.
   * 
   * @param fpad client on firewall
   * @param params connection parameters
   * @throws IOException
   */
  void open(boolean fpad, Map params) throws IOException;

  /**
   * Returns a string with the connection application.
   * 
   * @return application
   */
  String getApp();

  /** @return statistics */
  BandwidthStats getStats();

  AmfContext getEncoding();

  /**
   * Updates the chunk size used for reading incoming packets.
   * 
   * @param chunkSize chunk size
   */
  int readChunkSize(int chunkSize);

  /**
   * Updates the chunk size used for writing outgoing packets.
   * 
   * @param chunkSize chunk size
   */
  int writeChunkSize(int chunkSize);

  /**
   * @param headerType header type
   * @return the length of the header
   */
  int headerLength(int headerType);

  int getChunkSize();

  void setChunkSize(int chunkSize);

  void setWindowSize(long windowSize);

  void sendHeader(HeaderInfo headerInfo);

  void setAckWindowSize(int windowSize);

  void setPeerBandwidth(int windowSize);

  void sendMedia(int streamId, int channelId, MediaData data);

  void sendMediaHeader(int streamId, int channelId, MediaData data);

  void sendMediaTrailer(int streamId, int channelId, MediaData data);

  void sendReply(int streamId, int channelId, MethodCall mc);

  void sendSharedObject(SharedObjectInfo info);

  void sendCall(int streamId, int channelId, MethodCall mc);

  /**
   * Same as sendCall, but takes an explicit AMF version.
   */
  void sendCallEncoded(int streamId, int channelId, MethodCall mc, AmfVersion encoding);

  /**
   * Same as sendSharedObject, but takes an explicit AMF version.
   */
  void sendSharedObjectEncoded(SharedObjectInfo info, AmfVersion encoding);

  /**
   * Same as sendReply, but takes an explicit AMF version.
   */
  void sendReplyEncoded(int streamId, int channelId, MethodCall mc, AmfVersion encoding);

  void sendRaw(int streamId, int channelId, byte dataType, ByteArray data);

  void sendPing(int eventType);

  void flush();

  /** Sends "Stream Begin" event to a client. */
  void sendStreamBegin(int streamId);

  /** Sends "Stream End" event to a client. */
  void sendStreamEnd(int streamId);

  /** Sends a "Stream Recorded" to a client. */
  void sendStreamRecorded(int streamId);

  void sendBytes(byte[] data);

}

package com.quanoria.app.uv.downloader.support.protocol;

import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.message.HeaderInfo;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;
import com.quanoria.app.uv.downloader.support.net.ConnectionStats;
import java.io.IOException;
import java.util.Map;

/**
 * The &lt;tt&gt;ProtocolConnection&lt;/tt&gt; interface represents communication
 * controller that performs processing of incoming data and prepares outgoing
 * data.
 */
public interface ProtocolConnection {

  /**
   * Receives the session events listed in SessionListener.
   */
  void setHandler(SessionListener listener);

  /**
   * Starts session.
   * 
   * @param transport transport
   */
  void attachTransport(Transport transport) throws IOException;

  /**
   * Opens session.
   * 
   * @param fpad client on firewall
   * @param params connection parameters
   * @throws IOException
   */
  void handshake(boolean fpad, Map params) throws IOException;

  /**
   * Returns the transport name.
   * 
   * @return transport name
   */
  String getTransportName();

  /** @return statistics */
  BandwidthStats getStats();

  ConnectionStats snapshot();

  /**
   * Drops the messages queued for a message stream.
   * 
   * @param streamId message stream id
   */
  int dropQueuedMessages(int streamId);

  /**
   * Counts the message bytes queued for a message stream.
   * 
   * @param streamId message stream id
   */
  int getQueuedCount(int streamId);

  /**
   * @param streamId message stream id
   * @return the chunk bytes queued for the message stream
   */
  int getQueuedChunkBytes(int streamId);

  int getPendingBytes();

  void sendChunkSize(int chunkSize);

  void sendAcknowledgement(long bytesReceived) throws IOException;

  void sendUserControl(HeaderInfo headerInfo) throws IOException;

  void sendWindowAckSize(int windowSize) throws IOException;

  void sendPeerBandwidth(int windowSize);

  void sendAudio(int streamId, int messageStreamId, MediaData data) throws IOException;

  void sendVideo(int streamId, int messageStreamId, MediaData data) throws IOException;

  void sendData(int streamId, int messageStreamId, MediaData data) throws IOException;

  void sendNotify(int streamId, int messageStreamId, MethodCall mc) throws IOException;

  void sendCommand(SharedObjectInfo info) throws IOException;

  void sendInvoke(int streamId, int messageStreamId, MethodCall mc) throws IOException;

  /**
   * Same as sendInvoke, but takes an explicit AMF version.
   */
  void sendInvokeWithMode(int streamId, int messageStreamId, MethodCall mc, AmfVersion encoding) throws IOException;

  /**
   * Same as sendCommand, but takes an explicit AMF version.
   */
  void sendCommandWithMode(SharedObjectInfo info, AmfVersion encoding) throws IOException;

  /**
   * Same as sendNotify, but takes an explicit AMF version.
   */
  void sendNotifyWithMode(int streamId, int messageStreamId, MethodCall mc, AmfVersion encoding) throws IOException;

  void writeMessage(int streamId, int messageStreamId, byte dataType, ByteArray data);

  void resetStream(int streamId);

  void close();

  /** Sets the upload limit. */
  void setUploadLimit(int limit);

  /** Sets the incoming chunk size. */
  void setIncomingChunkSize(int chunkSize);

  /** Sets the outgoing chunk size. */
  void setOutgoingChunkSize(int chunkSize);

  void setStreamBuffer(byte[] data);

}

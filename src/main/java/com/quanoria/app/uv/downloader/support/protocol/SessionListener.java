package com.quanoria.app.uv.downloader.support.protocol;

import com.quanoria.app.uv.downloader.support.chunk.Frame;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.message.HeaderInfo;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;

/**
 * The &lt;tt&gt;SessionListener&lt;/tt&gt; interface represents some
 * multicast delegate for the ProtocolConnection object.
 */
public interface SessionListener {

  void onReadStart();

  void onReadEnd();

  void onWriteStart();

  void onWriteEnd();

  void onFrame(Frame frame);

  /** Set Chunk Size message: the size of the chunks the peer sends from now on. */
  void onChunkSize(int timestamp, int chunkSize);

  /** Abort message: the chunk stream whose unfinished message the peer drops. */
  void onAbort(int timestamp, int channelId);

  /** Acknowledgement message: the number of bytes the peer has received. */
  void onAcknowledgement(int timestamp, int bytesRead);

  void onUserControl(int timestamp, HeaderInfo control);

  void onWindowAckSize(int timestamp, int windowSize);

  void onPeerBandwidth(int timestamp, int bandwidth);

  void onAudio(int timestamp, int streamId, MediaData data);

  void onVideo(int timestamp, int streamId, MediaData data);

  void onAggregate(int timestamp, int streamId, MediaData data);

  void onAmf3Data(int timestamp, int streamId, MethodCall call);

  void onAmf3SharedObject(int timestamp, SharedObjectInfo info);

  void onAmf3Command(int timestamp, int streamId, MethodCall call);

  void onAmf0Data(int timestamp, int streamId, MethodCall call);

  void onAmf0SharedObject(int timestamp, SharedObjectInfo info);

  void onAmf0Command(int timestamp, int streamId, MethodCall call);

  /**
   * A message that could not be decoded: data holds its type byte and then its body, and error
   * tells why.
   */
  void onBytes(int timestamp, int type, int streamId, byte[] data, Exception error);

  void onMessage(String message);

  /**
   * Error callback that carries the exception as well as the message.
   */
  void onError(String message, Exception error);

  void onWarning(String message);

  void onLog(String format, Object... args);

  /**
   * A fault to be logged at the given level.
   */
  void onFault(int level, String message, Exception error);

}

/*
 * Implements SessionListener with an empty body for every callback, so all protocol events, media,
 * commands and diagnostics are discarded. Since the class is public and not final, a subclass can
 * override only the callbacks it needs.
 */
package com.quanoria.app.uv.downloader.support.protocol;

import com.quanoria.app.uv.downloader.support.chunk.Frame;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.message.HeaderInfo;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;

public class NullSessionListener implements SessionListener {

  @Override
  public void onReadStart() {
  }

  @Override
  public void onReadEnd() {
  }

  @Override
  public void onWriteStart() {
  }

  @Override
  public void onWriteEnd() {
  }

  @Override
  public void onFrame(final Frame frame) {
  }

  /**
   * Chunk size changes are not recorded, so nothing here tracks the peer's chunk size.
   */
  @Override
  public void onChunkSize(final int timestamp, final int chunkSize) {
  }

  @Override
  public void onAbort(final int timestamp, final int channelId) {
  }

  /**
   * Acknowledgements are ignored; no byte counts are kept.
   */
  @Override
  public void onAcknowledgement(final int timestamp, final int bytesRead) {
  }

  @Override
  public void onUserControl(final int timestamp, final HeaderInfo control) {
  }

  @Override
  public void onWindowAckSize(final int timestamp, final int windowSize) {
  }

  @Override
  public void onPeerBandwidth(final int timestamp, final int bandwidth) {
  }

  /**
   * Audio, video and aggregate media data are dropped without being read.
   */
  @Override
  public void onAudio(final int timestamp, final int streamId, final MediaData data) {
  }

  @Override
  public void onVideo(final int timestamp, final int streamId, final MediaData data) {
  }

  @Override
  public void onAggregate(final int timestamp, final int streamId, final MediaData data) {
  }

  @Override
  public void onAmf3Data(final int timestamp, final int streamId, final MethodCall call) {
  }

  @Override
  public void onAmf3SharedObject(final int timestamp, final SharedObjectInfo info) {
  }

  @Override
  public void onAmf3Command(final int timestamp, final int streamId, final MethodCall call) {
  }

  @Override
  public void onAmf0Data(final int timestamp, final int streamId, final MethodCall call) {
  }

  @Override
  public void onAmf0SharedObject(final int timestamp, final SharedObjectInfo info) {
  }

  @Override
  public void onAmf0Command(final int timestamp, final int streamId, final MethodCall call) {
  }

  /**
   * Undecodable messages and the exception explaining them are swallowed, not logged or rethrown.
   */
  @Override
  public void onBytes(final int timestamp, final int type, final int streamId,
      final byte[] data, final Exception error) {
  }

  @Override
  public void onMessage(final String message) {
  }

  /**
   * Errors are dropped too, so a caller relying on this listener gets no signal of failure.
   */
  @Override
  public void onError(final String message, final Exception error) {
  }

  @Override
  public void onWarning(final String message) {
  }

  /**
   * The format string is never applied to the arguments, so no formatting cost or format error
   * arises.
   */
  @Override
  public void onLog(final String format, final Object... args) {
  }

  /**
   * Faults are ignored whatever their level.
   */
  @Override
  public void onFault(final int level, final String message, final Exception error) {
  }

}

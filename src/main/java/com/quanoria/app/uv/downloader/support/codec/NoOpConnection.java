/*
 * Implements every ProtocolConnection operation as an empty body or a null or zero return, so a
 * subclass overrides only the calls it uses. Nothing is stored: handlers, transports, sizes and
 * buffers passed in are dropped, and no bytes are sent or read. The shared NULL_LISTENER is a
 * NullSessionListener for callers that need a listener with no behaviour.
 */
package com.quanoria.app.uv.downloader.support.codec;

import java.util.Map;

import com.quanoria.app.uv.downloader.support.protocol.BandwidthStats;
import com.quanoria.app.uv.downloader.support.protocol.NullSessionListener;
import com.quanoria.app.uv.downloader.support.protocol.ProtocolConnection;
import com.quanoria.app.uv.downloader.support.protocol.SessionListener;
import com.quanoria.app.uv.downloader.support.protocol.Transport;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.message.HeaderInfo;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;
import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import com.quanoria.app.uv.downloader.support.net.ConnectionStats;

/**
 * Connection whose operations all do nothing; subclasses override only the ones they need.
 */
public class NoOpConnection implements ProtocolConnection {

	/**
	 * One responder shared by every user of this class.
	 */
	public static final SessionListener NULL_LISTENER = new NullSessionListener();

	/**
	 * The handler is not kept, so no session events are delivered through this class.
	 */
	@Override
	public void setHandler(SessionListener handler) {

	}

	/**
	 * The transport is ignored, so without an override no bytes ever move.
	 */
	@Override
	public void attachTransport(Transport transportLayer) {

	}

	/**
	 * No handshake takes place, whatever withFlash and handshakeMap hold.
	 */
	@Override
	public void handshake(boolean withFlash, Map handshakeMap) {

	}

	/**
	 * The getters for name, state and metadata return null here, so callers have to allow for a
	 * missing value.
	 */
	@Override
	public String getTransportName() {

		return null;
	}

	@Override
	public BandwidthStats getStats() {

		return null;
	}

	@Override
	public ConnectionStats snapshot() {

		return null;
	}

	/**
	 * The size, offset, length and count queries all return 0.
	 */
	@Override
	public int dropQueuedMessages(int streamId) {

		return 0;
	}

	@Override
	public int getQueuedCount(int streamId) {

		return 0;
	}

	@Override
	public int getQueuedChunkBytes(int streamId) {

		return 0;
	}

	/**
	 * Zero pending bytes makes the outgoing queue look drained at all times.
	 */
	@Override
	public int getPendingBytes() {

		return 0;
	}

	/**
	 * Control messages from here to sendPeerBandwidth are discarded without reaching a peer.
	 */
	@Override
	public void sendChunkSize(int size) {

	}

	@Override
	public void sendAcknowledgement(long size) {

	}

	@Override
	public void sendUserControl(HeaderInfo userControl) {

	}

	@Override
	public void sendWindowAckSize(int size) {

	}

	@Override
	public void sendPeerBandwidth(int bandwidth) {

	}

	/**
	 * Media sends drop their MediaData, which is neither read nor released here.
	 */
	@Override
	public void sendAudio(int streamId, int streamTag, MediaData data) {

	}

	@Override
	public void sendVideo(int streamId, int streamTag, MediaData data) {

	}

	@Override
	public void sendData(int streamId, int streamTag, MediaData data) {

	}

	/**
	 * Commands, notifies and invokes, with or without an AMF version, are discarded without being
	 * encoded.
	 */
	@Override
	public void sendNotify(int streamId, int streamTag, MethodCall methodCall) {

	}

	@Override
	public void sendInvoke(int streamId, int streamTag, MethodCall methodCall) {

	}

	@Override
	public void sendCommand(SharedObjectInfo command) {

	}

	@Override
	public void sendNotifyWithMode(int streamId, int streamTag, MethodCall methodCall, AmfVersion version) {

	}

	@Override
	public void sendCommandWithMode(SharedObjectInfo command, AmfVersion version) {

	}

	@Override
	public void sendInvokeWithMode(int streamId, int streamTag, MethodCall methodCall, AmfVersion version) {

	}

	/**
	 * Chunk data is ignored here and not kept.
	 */
	@Override
	public void writeMessage(int streamId, int streamTag, byte kind, ByteArray buffer) {

	}

	@Override
	public void resetStream(int streamId) {

	}

	/**
	 * close has nothing to release and can be called any number of times with no effect.
	 */
	@Override
	public void close() {

	}

	/**
	 * Limits and chunk sizes from here to setOutgoingChunkSize are not stored.
	 */
	@Override
	public void setUploadLimit(int limit) {

	}

	@Override
	public void setIncomingChunkSize(int chunkSize) {

	}

	@Override
	public void setOutgoingChunkSize(int chunkSize) {

	}

	/**
	 * The byte array is neither retained nor written.
	 */
	@Override
	public void setStreamBuffer(byte[] bytes) {

	}
}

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
 * Listener whose callbacks all do nothing; subclasses override only the events they need.
 */
public class NoOpListener implements ProtocolConnection {

	/**
	 * One responder shared by every user of this class.
	 */
	public static final SessionListener NULL_LISTENER = new NullSessionListener();

	@Override
	public void setHandler(SessionListener responder) {

	}

	@Override
	public void attachTransport(Transport event) {

	}

	@Override
	public void handshake(boolean ok, Map conditions) {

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
	public int dropQueuedMessages(int msgType) {

		return 0;
	}

	@Override
	public int getQueuedCount(int msgType) {

		return 0;
	}

	@Override
	public int getQueuedChunkBytes(int remoteStub) {

		return 0;
	}

	@Override
	public int getPendingBytes() {

		return 0;
	}

	@Override
	public void sendChunkSize(int packetCount) {

	}

	@Override
	public void sendAcknowledgement(long timestamp) {

	}

	@Override
	public void sendUserControl(HeaderInfo packet) {

	}

	@Override
	public void sendWindowAckSize(int windowSize) {

	}

	@Override
	public void sendPeerBandwidth(int ackSize) {

	}

	@Override
	public void sendAudio(int msgType, int length, MediaData chunk) {

	}

	@Override
	public void sendVideo(int msgType, int length, MediaData chunk) {

	}

	@Override
	public void sendData(int msgType, int length, MediaData chunk) {

	}

	@Override
	public void sendNotify(int msgType, int length, MethodCall message) {

	}

	@Override
	public void sendInvoke(int msgType, int length, MethodCall message) {

	}

	@Override
	public void sendCommand(SharedObjectInfo command) {

	}

	@Override
	public void sendNotifyWithMode(int msgType, int length, MethodCall message, AmfVersion meta) {

	}

	@Override
	public void sendCommandWithMode(SharedObjectInfo command, AmfVersion meta) {

	}

	@Override
	public void sendInvokeWithMode(int msgType, int length, MethodCall message, AmfVersion meta) {

	}

	/**
	 * Chunk data is ignored here and not kept.
	 */
	@Override
	public void writeMessage(int streamId, int buffer, byte chunkSize, ByteArray data) {

	}

	@Override
	public void resetStream(int flag) {

	}

	@Override
	public void close() {

	}

	@Override
	public void setUploadLimit(int streamId) {

	}

	@Override
	public void setIncomingChunkSize(int streamId) {

	}

	@Override
	public void setOutgoingChunkSize(int streamId) {

	}

	@Override
	public void setStreamBuffer(byte[] bytes) {

	}
}

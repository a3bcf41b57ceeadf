package com.quanoria.app.uv.downloader.support.codec;

import java.util.Map;

import com.quanoria.app.uv.downloader.support.connection.ConnectionEvent;
import com.quanoria.app.uv.downloader.support.connection.ConnectionListener;
import com.quanoria.app.uv.downloader.support.connection.ConnectionState;
import com.quanoria.app.uv.downloader.support.connection.NullResponder;
import com.quanoria.app.uv.downloader.support.connection.Responder;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.message.HeaderInfo;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;
import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import com.quanoria.app.uv.downloader.support.meta.Metadata;

/**
 * Listener whose callbacks all do nothing; subclasses override only the events they need.
 */
public class NoOpListener implements ConnectionListener {

	/**
	 * One responder shared by every user of this class.
	 */
	public static final Responder NULL_LISTENER = new NullResponder();

	@Override
	public void onOptions(Responder responder) {

	}

	@Override
	public void onEvent(ConnectionEvent event) {

	}

	@Override
	public void onStatus(boolean ok, Map conditions) {

	}

	/**
	 * The getters for name, state and metadata return null here, so callers have to allow for a
	 * missing value.
	 */
	@Override
	public String getName() {

		return null;
	}

	@Override
	public ConnectionState getState() {

		return null;
	}

	@Override
	public Metadata getMetadata() {

		return null;
	}

	/**
	 * The size, offset, length and count queries all return 0.
	 */
	@Override
	public int sizeOf(int msgType) {

		return 0;
	}

	@Override
	public int offsetOf(int msgType) {

		return 0;
	}

	@Override
	public int lengthOf(int remoteStub) {

		return 0;
	}

	@Override
	public int countActive() {

		return 0;
	}

	@Override
	public void acknowledge(int packetCount) {

	}

	@Override
	public void onTime(long timestamp) {

	}

	@Override
	public void onPacket(HeaderInfo packet) {

	}

	@Override
	public void onWindow(int windowSize) {

	}

	@Override
	public void onAck(int ackSize) {

	}

	@Override
	public void onAudio(int msgType, int length, MediaData chunk) {

	}

	@Override
	public void onVideo(int msgType, int length, MediaData chunk) {

	}

	@Override
	public void onMediaData(int msgType, int length, MediaData chunk) {

	}

	@Override
	public void onCall(int msgType, int length, MethodCall message) {

	}

	@Override
	public void onNotify(int msgType, int length, MethodCall message) {

	}

	@Override
	public void onCommand(SharedObjectInfo command) {

	}

	@Override
	public void onCallWithMeta(int msgType, int length, MethodCall message, AmfVersion meta) {

	}

	@Override
	public void onCommandWithMeta(SharedObjectInfo command, AmfVersion meta) {

	}

	@Override
	public void onNotifyWithMeta(int msgType, int length, MethodCall message, AmfVersion meta) {

	}

	/**
	 * Chunk data is ignored here and not kept.
	 */
	@Override
	public void onChunk(int streamId, int buffer, byte chunkSize, ByteArray data) {

	}

	@Override
	public void onFlag(int flag) {

	}

	@Override
	public void onReset() {

	}

	@Override
	public void onStreamBegin(int streamId) {

	}

	@Override
	public void onStreamEnd(int streamId) {

	}

	@Override
	public void onStreamDry(int streamId) {

	}

	@Override
	public void onBytes(byte[] bytes) {

	}
}

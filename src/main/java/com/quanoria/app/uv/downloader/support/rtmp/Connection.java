/*
 * Contract for a client connection. It reports a URI, a secure flag and one of six state codes. It
 * opens a session with connect and makes remote calls whose replies go to a ResultListener. It
 * also drives media streams and shared objects. Stream operations take the ClientSession the
 * stream belongs to, while shared-object operations take a NetStream. The state codes are bytes,
 * but getState returns them as an int.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.rtmp2.ResultListener;
import com.quanoria.app.uv.downloader.support.net.ConnectionStats;
import com.quanoria.app.uv.downloader.support.client.ClientConnection;
import com.quanoria.app.uv.downloader.support.client.ClientSession;
import com.quanoria.app.uv.downloader.support.client.NetStream;
import com.quanoria.app.uv.downloader.support.client.StreamStatistics;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.protocol.Transport;

import java.util.Map;

public interface Connection
{
	/**
	 * States run from 0 to 5. AbstractConnection starts at STATE_RECONNECTING. ConnectResult sets
	 * STATE_CONNECTED on a success code and 5 on any other code.
	 */
	public static final byte STATE_CLOSED = 0;

	public static final byte STATE_CONNECTING = 1;

	public static final byte STATE_CONNECTED = 2;

	public static final byte STATE_DISCONNECTED = 3;

	public static final byte STATE_FAILED = 4;

	public static final byte STATE_RECONNECTING = 5;

	public int getState();

	public String getUri();

	public boolean isSecure();

	public void onStatus(String returnType, boolean immediate, Object mask);

	public ConnectionStats getConnectionInfo();

	public int getObjectEncoding();

	public void setObjectEncoding(int objectEncoding);

	/**
	 * The parameters are extra arguments for the connect request, and the listener receives the
	 * connect outcome.
	 */
	public void connect(ClientConnection client, Transport transport, String tcUrl, String app, ClientCallbacks listener, Object... parameters);

	/**
	 * The responder gets onResult with the reply value, or onError with an error map;
	 * ConnectResult and CreateStreamResult show both paths.
	 */
	public void call(String procedureName, ResultListener responder, Object... parameters);

	public void notifyStatus(Map iParameters);

	public void createStream(ClientConnection client, ClientSession session, ClientCallbacks eventHandler);

	/**
	 * The three counters are per session, so each stream is counted separately.
	 */
	public int countReceived(ClientSession ssn);

	public int countSent(ClientSession ssn);

	public int countDropped(ClientSession ssn);

	public void publish(ClientSession ssn, String name, String type);

	public void sendAudio(ClientSession ssn, MediaData data);

	public void sendVideo(ClientSession ssn, MediaData data);

	public void sendData(ClientSession ssn, MediaData data);

	public void invokeStreamCommand(ClientSession ssn, String methodName, Object... parameters);

	public void play(ClientSession ssn, StreamStatistics streamInfo, Object... parameters);

	public void pauseStream(ClientSession ssn);

	public void resumeStream(ClientSession ssn);

	public void receiveAudio(ClientSession ssn, boolean receive);

	public void receiveVideo(ClientSession ssn, boolean receive);

	/**
	 * The seek time is given in milliseconds.
	 */
	public void seek(ClientSession ssn, double milliSeconds);

	public void closeStream(ClientSession ssn);

	/**
	 * SharedObject reads its name and persistence from a NetStream, the type taken by this method
	 * and the shared-object methods below.
	 */
	public void connectTo(ClientConnection client, NetStream connection, String localSOName, ClientCallbacks eventHandler);

	public void sendToConnection(NetStream connection, String key, Object value);

	public Map getSharedObjectInfo(NetStream connection);

	public int getSharedVersion(NetStream connection);

	public void sendSharedObjectMessage(NetStream connection, String callback, Object... argsSOEvent);

	public void closeShared(NetStream connection);
}

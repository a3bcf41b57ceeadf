package com.quanoria.app.uv.downloader.support.client;

import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;

/**
 * A stream of a connection as the client sees it. RtmpConnection uses it as the key of the
 * stream it creates.
 */
public interface ClientSession {
	Object getOwner();

	AmfVersion getAmfVersion();

	/** Buffer length in milliseconds, sent to the server when the stream plays. */
	double getPosition();

	void clearListeners();

	void addListener(ClientListener listener);

	void removeListener(ClientListener listener);

	double getBufferTime();

	int getState();

	void play(StreamStatistics streamInfo, Object... parameters);

	StreamDescriptor createStream();

	void attach(StreamClient client, int remoteStreamId);

	void close();

	long getBytesReceived();

	long getBytesSent();

	ChannelObserver getConnection();

	StreamClient getClient();

	StreamStatistics getStreamInfo();

	void setConnection(ChannelObserver connection);

	void dispose();

	void publish(String name, String type);

	void setPaused(boolean pause);

	void setAudioEnabled(boolean disabled);

	void resume();

	void seek(double time);

	void send(String handlerName, Object... callbackArguments);

	double getPosition2();

	double getVolume();

	int getFrameCount();

	double getCurrentTime();
}

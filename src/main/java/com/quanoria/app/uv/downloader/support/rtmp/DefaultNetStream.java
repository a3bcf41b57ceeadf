/*
 * Placeholder session that inherits listener dispatch, owner and position from EventDispatcher.
 * Every stream query here answers 0 or null, and every command does nothing. createStream is the
 * one exception: it returns a new, empty StreamDescriptor each time.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.client.ChannelObserver;
import com.quanoria.app.uv.downloader.support.client.StreamClient;
import com.quanoria.app.uv.downloader.support.client.StreamDescriptor;
import com.quanoria.app.uv.downloader.support.client.StreamStatistics;

public class DefaultNetStream extends EventDispatcher
{
	@Override
	public double getBufferTime()
	{
		return 0;
	}

	@Override
	public int getState()
	{
		return 0;
	}

	@Override
	public void play(StreamStatistics streamInfo, Object... parameters)
	{
	}

	@Override
	public StreamDescriptor createStream()
	{
		return new StreamDescriptor();
	}

	@Override
	public void attach(StreamClient client, int remoteStreamId)
	{
	}

	@Override
	public void close()
	{
	}

	@Override
	public long getBytesReceived()
	{
		return 0;
	}

	@Override
	public long getBytesSent()
	{
		return 0;
	}

	/**
	 * Callers get null for the connection and the client, so any code that dereferences them must
	 * check first.
	 */
	@Override
	public ChannelObserver getConnection()
	{
		return null;
	}

	@Override
	public StreamClient getClient()
	{
		return null;
	}

	/**
	 * This returns null even when a StreamInfo has been attached through
	 * EventDispatcher.setStreamInfo.
	 */
	@Override
	public StreamStatistics getStreamInfo()
	{
		return null;
	}

	@Override
	public void setConnection(ChannelObserver connection)
	{
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public void publish(String name, String type)
	{
	}

	@Override
	public void setPaused(boolean pause)
	{
	}

	@Override
	public void setAudioEnabled(boolean disabled)
	{
	}

	@Override
	public void resume()
	{
	}

	@Override
	public void seek(double time)
	{
	}

	@Override
	public void send(String handlerName, Object... callbackArguments)
	{
	}

	/**
	 * Returns 0 whatever was set through setPosition, which getPosition still reports.
	 */
	@Override
	public double getPosition2()
	{
		return 0;
	}

	@Override
	public double getVolume()
	{
		return 0;
	}

	@Override
	public int getFrameCount()
	{
		return 0;
	}

	@Override
	public double getCurrentTime()
	{
		return 0;
	}
}

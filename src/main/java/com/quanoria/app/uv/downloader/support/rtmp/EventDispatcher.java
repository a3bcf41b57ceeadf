/*
 * Base ClientSession that keeps a set of ClientListener objects. It passes each error, status,
 * message, metadata, data or notify event to all of them, with itself as the source. It also holds
 * an owner object, the AMF version, a playback position and the StreamInfo that CreateStreamResult
 * attaches after a createStream reply.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import com.quanoria.app.uv.downloader.support.client.ClientListener;
import com.quanoria.app.uv.downloader.support.client.ClientSession;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class EventDispatcher implements ClientSession
{
	/**
	 * The owner defaults to the session itself, and setOwner(null) restores that, so getOwner
	 * never returns null.
	 */
	private Object owner = this;
	/**
	 * No setter exists here, so getAmfVersion reports AMF0 unless a subclass overrides it.
	 */
	private AmfVersion level = AmfVersion.AMF0;

	/**
	 * CopyOnWriteArraySet ignores a listener added twice. A listener may add or remove listeners
	 * during a dispatch, and the running loop keeps the set it started with.
	 */
	private Collection listeners = new CopyOnWriteArraySet();
	private StreamInfo streamInfo = null;
	private double position = 0;

	public void setOwner(Object owner)
	{
		this.owner = owner != null ? owner : this;
	}

	@Override
	public Object getOwner()
	{
		return owner;
	}

	@Override
	public AmfVersion getAmfVersion()
	{
		return level;
	}

	@Override
	public double getPosition()
	{
		return position;
	}

	public void setPosition(double pts)
	{
		position = pts;
	}

	@Override
	public void clearListeners()
	{
		listeners.clear();
	}

	@Override
	public void addListener(ClientListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeListener(ClientListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Package-private; returns null until setStreamInfo is called.
	 */
	final StreamInfo getStreamInfoRef()
	{
		return streamInfo;
	}

	void setStreamInfo(StreamInfo s)
	{
		this.streamInfo = s;
	}

	public final void dispatchError(String errorDescription, Exception exception)
	{
		// A listener that throws stops the loop, so the listeners after it miss that event.
		for (ClientListener listener : (Collection<ClientListener>) listeners)
		{
			listener.onError(this, errorDescription, exception);
		}
	}

	public final void dispatchStatus(Map statusDescription)
	{
		for (ClientListener listener : (Collection<ClientListener>) listeners)
		{
			listener.onStatus(this, statusDescription);
		}
	}

	public final void dispatchMessage(String msg)
	{
		for (ClientListener listener : (Collection<ClientListener>) listeners)
		{
			listener.onMessage(this, msg);
		}
	}

	public final void dispatchMetaData(Map meta)
	{
		for (ClientListener listener : (Collection<ClientListener>) listeners)
		{
			listener.onMetaData(this, meta);
		}
	}

	public final void dispatchData(Map data)
	{
		for (ClientListener listener : (Collection<ClientListener>) listeners)
		{
			listener.onData(this, data);
		}
	}

	public final void dispatchNotify(Map params)
	{
		for (ClientListener listener : (Collection<ClientListener>) listeners)
		{
			listener.onNotify(this, params);
		}
	}
}

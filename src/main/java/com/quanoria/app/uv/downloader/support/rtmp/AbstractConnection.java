/*
 * Base for Connection implementations that holds a URI name, a secure flag and an int state code.
 * The state starts at STATE_RECONNECTING (5), and only subclasses and same-package code can change
 * it through setState. onStatus and notifyStatus do nothing unless overridden.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import java.util.Map;

public abstract class AbstractConnection implements Connection
{
	private final String name;
	private final boolean secure;

	private int state = STATE_RECONNECTING;

	public AbstractConnection(String name, boolean secure)
	{
		this.name = name;
		this.secure = secure;
	}

	public AbstractConnection()
	{
		// The no-argument form gives an empty name and a non-secure connection.
		this("", false);
	}

	@Override
	public String getUri()
	{
		return name;
	}

	@Override
	public boolean isSecure()
	{
		return secure;
	}

	@Override
	public int getState()
	{
		return state;
	}

	protected final void setState(int state)
	{
		this.state = state;
	}

	public void onStatus(String status, boolean secure, Object statusInfo)
	{
	}

	public void notifyStatus(Map info)
	{
	}
}

/*
 * ClientCallbacks implementation in which every method does nothing, so a subclass overrides only
 * the events it needs. For example, CreateStreamResult calls onInfo and SharedObject calls onList
 * on such handlers.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import java.util.List;
import java.util.Map;

/**
 * Implements the empty methods for RTMP event handler.
 */
public class NoOpEventListener implements ClientCallbacks
{
	public void onFailure(String errorDescriptionForLog, Exception errorObject)
	{
	}

	@Override
	public void onNotice(String msg)
	{
	}

	public void onInfo(Map info)
	{
	}

	public void onResult(Map result)
	{
	}

	public void onCommand(Map statusInfo)
	{
	}

	public void onEvent(Map event)
	{
	}
	public void onNamedEvent(String name, Map information)
	{
	}

	public void onList(List events)
	{
	}

	@Override
	public void onProgress(long total, long current)
	{
	}

	@Override
	public void onCount(int count)
	{
	}

	@Override
	public void onSize(int size)
	{
	}
}

/*
 * Handles the reply to a createStream request. An Integer result becomes the stream id of a new
 * StreamInfo, which is attached to the target session and added to the owner's streams. Any other
 * result is only logged, and error maps go to the handler.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.rtmp2.ResultListener;
import com.quanoria.app.uv.downloader.support.client.ClientSession;

import java.util.Map;

// '_result' from 'createStream'
final class CreateStreamResult implements ResultListener
{
	final RtmpConnection owner;
	private final ClientSession target;
	private final ClientCallbacks handler;

	public CreateStreamResult(RtmpConnection rtmpConnection, ClientSession target, ClientCallbacks handler)
	{
		owner = rtmpConnection;
		this.target = target;
		this.handler = handler;
	}

	@Override
	public void onResult(Object obj)
	{
		if (obj instanceof Integer)
		{
			int streamId = ((Integer) obj).intValue();
			// The StreamInfo id comes from the owner's shared transaction counter, not from the
			// reply; the target must be an EventDispatcher, or the cast below throws
			// ClassCastException.
			StreamInfo streamInfo = new StreamInfo(owner.transactionCounter.getAndIncrement(), streamId, target, handler);
			((EventDispatcher) target).setStreamInfo(streamInfo);
			owner.streams.add(streamInfo);
		}
		else
		{
			owner.logger.log(3, "Invalid result for 'createStream' action : " + obj, null);
		}
	}

	@Override
	public void onError(Map map)
	{
		// Errors go to the stream's handler, not to the connection callback.
		handler.onInfo(map);
	}
}

/*
 * Handles the reply to 'connect'. A NetConnection.Connect.Success code marks the owner connected
 * and sends the window acknowledgement size. Any other code sets state 5 (STATE_RECONNECTING). In
 * both cases the info map is passed to the owner's callback.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.rtmp2.ResultListener;
import com.quanoria.app.uv.downloader.support.codec.ValueConverter;

import java.io.IOException;
import java.util.Map;

// '_result' from 'connect'
final class ConnectResult implements ResultListener
{
	final RtmpConnection owner;

	public ConnectResult(RtmpConnection owner)
	{
		this.owner = owner;
	}

	@Override
	public void onResult(Object obj)
	{
		Map info = ValueConverter.toMap(obj);

		if ("NetConnection.Connect.Success".equals(info.get("code")))
		{
			owner.setState(Connection.STATE_CONNECTED);

			// A failed send is only logged; the state stays connected and onInfo still runs.
			try
			{
				owner.channel.sendWindowAckSize(owner.windowAckSize);
			}
			catch (IOException e)
			{
				owner.logger.log(2, "Failed to send 'WindowAcknowledgementSize' event", e, owner.windowAckSize);
			}
		}
		else
		{
			owner.setState(5);
		}

		owner.callback.onInfo(info);
	}

	@Override
	public void onError(Map map)
	{
		owner.callback.onInfo(map);
	}
}

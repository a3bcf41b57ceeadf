package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.protocol.NoOpBandwidthListener;

import java.io.IOException;

/**
 * Answers each transport acknowledgement notice with an Acknowledgement carrying the same byte
 * count. Send failures go to onIoError and do not propagate.
 */
final class AcknowledgementHandler extends NoOpBandwidthListener
{
	final RtmpConnection owner;

	public AcknowledgementHandler(RtmpConnection owner)
	{
		this.owner = owner;
	}

	@Override
	public void reportBytesIn(long numBytesReceived)
	{
		try
		{
			owner.channel.sendAcknowledgement(numBytesReceived);
		}
		catch (IOException e)
		{
			owner.onIoError(owner.callback, "Failed to send 'Acknowledgement' " + numBytesReceived + " event", e);
		}
	}
}

package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.transport.TransportAdapter;

import java.io.IOException;

/**
 * Answers each transport acknowledgement notice with an Acknowledgement carrying the same byte
 * count. Send failures go to reportIoError and do not propagate.
 */
final class AcknowledgementHandler extends TransportAdapter
{
	final RtmpConnection owner;

	public AcknowledgementHandler(RtmpConnection owner)
	{
		this.owner = owner;
	}

	@Override
	public void onAcknowledge(long numBytesReceived)
	{
		try
		{
			owner.activeStream.sendAcknowledgement(numBytesReceived);
		}
		catch (IOException e)
		{
			owner.reportIoError(owner.callback, "Failed to send 'Acknowledgement' " + numBytesReceived + " event", e);
		}
	}
}

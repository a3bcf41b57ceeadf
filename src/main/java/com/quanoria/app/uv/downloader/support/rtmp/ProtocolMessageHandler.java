package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.message.HeaderInfo;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;
import com.quanoria.app.uv.downloader.support.protocol.Messages;
import com.quanoria.app.uv.downloader.support.protocol.NullSessionListener;

/**
 * Hands each message the channel reads to its connection. It runs on the transport's read
 * thread: media goes straight into the stream's sink, calls and shared object updates go to the
 * dispatcher, and a failing or silent channel closes the connection.
 */
final class ProtocolMessageHandler extends NullSessionListener
{
	final RtmpConnection connection;

	ProtocolMessageHandler(RtmpConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * Set Chunk Size: the size of the chunks the peer sends from now on.
	 */
	@Override
	public void onChunkSize(int timestamp, int chunkSize)
	{
		connection.channel.setIncomingChunkSize(chunkSize);
	}

	/**
	 * Acknowledgement of the bytes the peer received.
	 */
	@Override
	public void onAcknowledgement(int timestamp, int bytesRead)
	{
		connection.executeTask("onAck", new AckTask(this, bytesRead));
	}

	/**
	 * User control: a ping request (6) is answered with a ping response (7) of the same time. At
	 * Stream EOF (1) a played stream's listener hears NetStream.Play.Stop, as when closeStream
	 * closes it, unless the server said so already.
	 */
	@Override
	public void onUserControl(int timestamp, HeaderInfo control)
	{
		if (control.type == 6)
			connection.sendUserControlMessage(new HeaderInfo(7, control.first));
		else if (control.type == 1) {
			final StreamInfo stream = connection.findStream(control.first, false, control);
			connection.executeTask("onStreamEOF", new Runnable()
			{
				public void run()
				{
					if (!stream.publishing && !"NetStream.Play.Stop".equals(stream.lastStatus.get("code")))
						stream.handler.onInfo(Messages.buildStatusInfo("NetStream.Play.Stop", "Stream EOF"));
				}
			});
		}
	}

	@Override
	public void onAudio(int timestamp, int streamId, MediaData data)
	{
		StreamInfo stream = connection.findStream(streamId, false, data);
		if (stream.info != null)
			stream.info.addAudio(data);
	}

	@Override
	public void onVideo(int timestamp, int streamId, MediaData data)
	{
		StreamInfo stream = connection.findStream(streamId, false, data);
		if (stream.info != null)
			stream.info.addVideo(data);
	}

	@Override
	public void onAggregate(int timestamp, int streamId, MediaData data)
	{
		StreamInfo stream = connection.findStream(streamId, false, data);
		if (stream.info != null)
			stream.info.addAggregate(data);
	}

	/**
	 * AMF3 data message.
	 */
	@Override
	public void onAmf3Data(int timestamp, int streamId, MethodCall call)
	{
		onAmf0Data(timestamp, streamId, call);
	}

	/**
	 * AMF0 data message. The stream's sink gets it here, in order with the media; the dispatcher
	 * tells the stream's listener.
	 */
	@Override
	public void onAmf0Data(int timestamp, int streamId, MethodCall call)
	{
		StreamInfo stream = connection.findStream(streamId, false, call);
		if (stream.info != null) {
			if ("onMetaData".equals(call.name))
				stream.info.addMetaData(call.target);
			else if ("onCuePoint".equals(call.name))
				stream.info.addCuePoint(call.target);
			else
				stream.info.setProperty(call.name, call.target);
		}

		connection.onInvokeAsync(streamId, connection.connectionContext, call);
	}

	/**
	 * AMF3 command message.
	 */
	@Override
	public void onAmf3Command(int timestamp, int streamId, MethodCall call)
	{
		connection.onInvokeAsync(streamId, connection.connectionContext, call);
	}

	/**
	 * AMF0 command message.
	 */
	@Override
	public void onAmf0Command(int timestamp, int streamId, MethodCall call)
	{
		connection.onInvokeAsync(streamId, connection.connectionContext, call);
	}

	/**
	 * AMF3 shared object message.
	 */
	@Override
	public void onAmf3SharedObject(int timestamp, SharedObjectInfo info)
	{
		onAmf0SharedObject(timestamp, info);
	}

	/**
	 * AMF0 shared object message.
	 */
	@Override
	public void onAmf0SharedObject(int timestamp, final SharedObjectInfo info)
	{
		connection.executeTask("onSharedObject", new Runnable()
		{
			public void run()
			{
				connection.dispatchSharedObject(info);
			}
		});
	}

	/**
	 * A message that could not be decoded is logged and skipped.
	 */
	@Override
	public void onBytes(int timestamp, int type, int streamId, byte[] data, Exception error)
	{
		connection.logger.log(2, "Failed to decode message (type,stream)", error, type, streamId);
	}

	@Override
	public void onMessage(String message)
	{
		connection.onIoError(connection.callback, message, null);
	}

	@Override
	public void onError(String message, Exception error)
	{
		connection.onIoError(connection.callback, message, error);
	}

	/**
	 * The channel saw no traffic for longer than the inactivity timeout.
	 */
	@Override
	public void onWarning(String message)
	{
		connection.onIoError(connection.callback, message, null);
	}

	@Override
	public void onLog(String format, Object... args)
	{
		connection.logger.log(1, format, null, args);
	}

	@Override
	public void onFault(int level, String message, Exception error)
	{
		connection.logger.log(level, message, error);
	}
}

package com.quanoria.app.uv.downloader.support.rtmp;

class AckTask implements Runnable {

	private final ProtocolMessageHandler channel;
	private final int ackSize;

	AckTask(ProtocolMessageHandler channel, int bytesRead) {
		this.channel = channel;
		this.ackSize = bytesRead;
	}

	/**
	 * Reports the byte count along with the channel's pending bytes. Masking an int with
	 * 0xFFFFFFFF leaves its value unchanged.
	 */
	public void run() {
		channel.connection.callback.onProgress(ackSize & 0xFFFFFFFF,
			channel.connection.activeStream.getPendingBytes());
	}
}

/*
 * Runnable that passes two values to the connection callback's onProgress: the byte count fixed at
 * construction and the channel's pending byte count read when the task runs.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

class AckTask implements Runnable {

	private final ProtocolMessageHandler handler;
	private final int ackSize;

	AckTask(ProtocolMessageHandler handler, int bytesRead) {
		this.handler = handler;
		this.ackSize = bytesRead;
	}

	public void run() {
		handler.connection.callback.onProgress(ackSize & 0xFFFFFFFF,
			handler.connection.channel.getPendingBytes());
	}
}

/*
 * A MessageCodec that holds and sends nothing: every count is zero, setMaxChunkSize ignores its
 * limit, and writeAll returns without touching the stream.
 */
package com.quanoria.app.uv.downloader.support.codec;

import java.io.IOException;
import java.io.OutputStream;

class NullQueue implements MessageCodec {
	public NullQueue() {
	}

	public int dropQueued(int streamId) {
		return 0;
	}

	public int size() {
		return 0;
	}

	public int getChunk(int streamId) {
		return 0;
	}

	public int getChunkLength(int streamId) {
		return 0;
	}

	public void setMaxChunkSize(int limit) {
	}

	public void writeAll(OutputStream out, Iterable priorityQueue,
			Iterable normalQueue, int streams) throws IOException,
			InterruptedException {
	}
}

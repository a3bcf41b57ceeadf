/*
 * Spreads outgoing chunks over one StreamQueue per channel id and writes them back in rounds
 * within a budget. pendingBytes is the total still queued across all streams: drain adds to it on
 * enqueue and subtracts what each round writes, and dropQueued subtracts what a flush discards.
 * The query methods find a stream by getPriority, the stream id of its last chunk, not by the
 * channel id it was created for.
 */
package com.quanoria.app.uv.downloader.support.codec;

import java.io.IOException;
import java.io.OutputStream;

import com.quanoria.app.uv.downloader.support.chunk.EncodedChunk;

class StreamQueues {
	final ChunkSession owner;
	private StreamQueue[] streams;
	private volatile int pendingBytes;

	public StreamQueues(final ChunkSession owner) {
		this.owner = owner;
		this.streams = new StreamQueue[0];
		this.pendingBytes = 0;
	}

	public synchronized int dropQueued(final int queueIdx) {
		StreamQueue stream = findStream(queueIdx);
		// The dropped bytes are no longer pending, else drain would find them in no queue.
		final int flushed = stream == null ? 0 : stream.flush();
		pendingBytes -= flushed;
		return flushed;
	}

	public int bufferedFor(final int queueIdx) {
		StreamQueue stream = findStream(queueIdx);
		return stream == null ? 0 : stream.getBytes();
	}

	public int getPendingBytes() {
		return pendingBytes;
	}

	public int remainingFor(final int queueIdx) {
		StreamQueue stream = findStream(queueIdx);
		return stream == null ? 0 : stream.getSize();
	}

	public synchronized void drain(final OutputStream out, final Iterable queue,
			int remoteStub, final int packetTtl) throws IOException,
			InterruptedException {
		if (queue != null) {
			int count = 0;
			for (final EncodedChunk i : (Iterable<EncodedChunk>) queue) {
				streamFor(i.frame.channelId).enqueue(i);
				count += i.getLength();
			}
			pendingBytes += count;
		}

		// share the write budget between the streams that have data
		while (pendingBytes > 0 && remoteStub > packetTtl) {
			// Each round gives every active stream a share, e.g. remoteStub 1000, packetTtl 128
			// and two active streams give 1 + 7 / 2 = 4; the loop stops when nothing is pending or
			// when the remaining budget is no more than packetTtl.
			final int maxStreams = 1 + remoteStub / packetTtl
					/ countActive();
			int count = 0;
			for (final StreamQueue i : streams) {
				count += i.writeTo(out, maxStreams, packetTtl);
			}
			pendingBytes -= count;
			remoteStub -= count;
		}
	}

	private int countActive() {
		int count = 0;
		for (int i = 0; i < streams.length; i++) {
			if (streams[i].hasItems()) {
				count++;
			}
		}
		return count;
	}

	private StreamQueue streamFor(final int streamId) {
		for (int i = 0; i < streams.length; i++) {
			if (streamId == streams[i].id) {
				return streams[i];
			}
		}
		// An unknown channel id appends a new queue, so the array grows by one each time.
		final StreamQueue[] newStreams = new StreamQueue[streams.length + 1];
		System.arraycopy(streams, 0, newStreams, 0, streams.length);
		newStreams[streams.length] = new StreamQueue(this, streamId);
		streams = newStreams;
		return streams[streams.length - 1];
	}

	private StreamQueue findStream(final int queueIdx) {
		for (final StreamQueue i : streams) {
			if (i.getPriority() == queueIdx) {
				return i;
			}
		}
		return null;
	}
}

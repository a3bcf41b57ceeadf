/*
 * Connects a ChunkSession's transport events to its current reader and writer strategies. Chunks
 * passed to enqueue are sorted by message type into two pending lists under a lock. Each onData
 * call first reads what the transport reports, then detaches both lists and hands them to the
 * current MessageCodec, which also answers the queue queries. configure installs a PacketReader
 * and one of four codec kinds, and awaitDrain restores the session defaults.
 */
package com.quanoria.app.uv.downloader.support.codec;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import com.quanoria.app.uv.downloader.support.chunk.EncodedChunk;
import com.quanoria.app.uv.downloader.support.protocol.NullReadListener;
import com.quanoria.app.uv.downloader.support.protocol.ReadListener;

final class ChannelHandler extends NullReadListener implements ReadListener {
	final ChunkSession owner;
	private final int capacity;
	private final int threshold;
	/**
	 * Both strategies start as the session-wide defaults; only configure replaces them and only
	 * awaitDrain resets them.
	 */
	private ChunkSink reader = ChunkSession.defaultStrategy;
	private MessageCodec scheduler = ChunkSession.defaultEncoder;
	private final Object lock = new Object();
	private int index = 0;
	/**
	 * Four reusable lists are taken in turn through index, and each is cleared when taken, so a
	 * list comes back on every fourth take.
	 */
	private EventList[] buffers = null;
	private volatile List pendingA = null;
	private volatile List pendingB = null;

	public ChannelHandler(final ChunkSession owner, final int queueSize,
			final int mediaSize) {
		this.owner = owner;
		this.capacity = queueSize;
		this.threshold = mediaSize;
		this.buffers = new EventList[4];
		for (int i = 0; i < this.buffers.length; i++) {
			this.buffers[i] = new EventList();
		}
	}

	public int dropQueued(final int streamId) {
		return this.scheduler.dropQueued(streamId);
	}

	public int lengthFor(final int streamId) {
		return this.scheduler.getChunk(streamId);
	}

	public int pendingFor(final int streamId) {
		return this.scheduler.getChunkLength(streamId);
	}

	public int getPendingCount() {
		return this.scheduler.size();
	}

	public void handleBytes(final byte[] bytes) {
		this.reader.write(bytes);
	}

	public void dropTo(final int packetId) {
		this.scheduler.setMaxChunkSize(packetId);
	}

	public void configure(final Object sliceMode, final Object thresholdA,
			final Object thresholdB) {
		this.reader = new PacketReader(this.owner, this.capacity);
		// A missing thresholdA gives -1, which counts as no limit, and a missing thresholdB gives
		// a rate of 50; e.g. configure(TRUE, null, null) picks DualChunkWriter, and
		// configure(null, 200, null) picks a PacketWriter with limit 200 and rate 50.
		final int limit = thresholdA == null ? -1 : ((Integer) thresholdA)
				.intValue();
		final int rate = thresholdB == null ? 50 : ((Integer) thresholdB).intValue();
		if (Boolean.TRUE.equals(sliceMode)) {
			if (limit > 0) {
				this.scheduler = new BufferedChunkWriter(this.owner,
						this.threshold, limit, rate);
			} else {
				this.scheduler = new DualChunkWriter(this.owner, this.threshold);
			}
		} else if (limit > 0) {
			this.scheduler = new PacketWriter(this.owner, this.threshold, limit, rate);
		} else {
			this.scheduler = new ChunkedEncoder(this.owner, this.threshold);
		}
	}

	public void enqueue(final EncodedChunk chunk) {
		synchronized (lock) {
			// Chunks of message type 0x09 or 0x16 go to pendingB and all others to pendingA; a
			// null list means nothing is pending yet, so the next buffer is taken.
			switch (chunk.frame.messageType) {
			case 0x09:
			case 0x16:
				if (this.pendingB == null) {
					this.pendingB = this.buffers[(this.index++ % this.buffers.length)];
					this.pendingB.clear();
				}
				this.pendingB.add(chunk);
				break;

			default:
				if (this.pendingA == null) {
					this.pendingA = this.buffers[(this.index++ % this.buffers.length)];
					this.pendingA.clear();
				}
				this.pendingA.add(chunk);
			}
		}
	}

	@Override
	public void onData(final InputStream transport, final int transportSize) {
		// A zero size means no bytes arrived: it warns only when the owner reports itself idle,
		// and the write phase below still runs.
		if (transportSize == 0)
			if (owner.isIdle())
				owner.handler.onWarning("Inactivity timeout is expired");
			else;
		else {
			this.owner.handler.onReadStart();
			readAvailable(transport, transportSize);
			this.owner.handler.onReadEnd();
		}
		this.owner.handler.onWriteStart();
		// Both lists are detached under the lock, so chunks enqueued during the write start new
		// lists for the next call.
		final Iterable low = takePending();
		final Iterable high = takePendingB();
		writeOut(low, high);
		this.owner.handler.onWriteEnd();
	}

	@Override
	public void onError(final String reason) {
		this.owner.handler.onMessage(reason == null ? "Disconnected from the transport layer"
				: reason);
	}

	public void awaitDrain() {
		final long started = System.currentTimeMillis();
		// Waits at most about 500 ms, checking every 50 ms, for onData to take pendingA; pendingB
		// is not waited on.
		while (this.pendingA != null
				&& System.currentTimeMillis() - started < 500L)
			try {
				Thread.sleep(50L);
			} catch (Exception ignored) {
			}
		this.reader = ChunkSession.defaultStrategy;
		this.scheduler = ChunkSession.defaultEncoder;
		this.pendingA = null;
	}

	private Iterable takePending() {
		synchronized (lock) {
			if (pendingA == null) {
				return null;
			}
			Iterable pending = pendingA;
			this.pendingA = null;
			return pending;
		}
	}

	private Iterable takePendingB() {
		synchronized (lock) {
			if (this.pendingB == null) {
				return null;
			}
			Iterable pending = this.pendingB;
			this.pendingB = null;
			return pending;
		}
	}

	/**
	 * Keeps reading while the transport reports bytes; a failed read or an IOException from
	 * available ends the loop.
	 */
	private final void readAvailable(final InputStream transport, int available) {
		while (available > 0) {
			if (!this.reader.readFrom(transport, available)) {
				return;
			}
			try {
				available = transport.available();
			} catch (IOException ignored) {
				available = 0;
			}
		}
	}

	private void writeOut(final Iterable a, final Iterable b) {
		try {
			this.scheduler.writeAll(this.owner.transport.getOutputStream(), a, b,
					this.owner.streamTable.getIndex());
		} catch (Exception ex) {
			this.owner.handler.onError(
					"Failed to write bytes to the transport output stream", ex);
		}
	}
}

/*
 * Holds one channel's waiting chunks and writes them in order, possibly across several calls:
 * offset marks how far the head chunk got, bytes sums the queued frame lengths and size the bytes
 * still to send. StreamQueues looks a queue up by getPriority, the stream id of its last enqueued
 * chunk.
 */
package com.quanoria.app.uv.downloader.support.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import com.quanoria.app.uv.downloader.support.chunk.EncodedChunk;

class StreamQueue {
	public final int id;
	final StreamQueues owner;
	/**
	 * Bytes of the head chunk already written; it is nonzero only while that chunk is partly sent.
	 */
	private int offset;
	private LinkedList items;
	private volatile boolean flushing;
	private int priority;
	private volatile int bytes;
	private volatile int size;

	public StreamQueue(final StreamQueues owner, final int streamId) {
		this.owner = owner;
		this.offset = 0;
		this.items = null;
		this.flushing = false;
		this.priority = 0;
		this.bytes = 0;
		this.size = 0;
		this.id = streamId;
		this.offset = 0;
		this.items = new LinkedList();
	}

	public synchronized void enqueue(final EncodedChunk chunk) {
		this.priority = chunk.frame.messageStreamId;
		this.bytes += chunk.frame.length;
		this.size += chunk.getLength();
		this.items.add(chunk);
	}

	public synchronized int flush() {
		if (this.flushing)
			return 0;
		if (this.bytes == 0) {
			return 0;
		}
		this.flushing = true;
		try {
			int flushed = 0;
			for (final EncodedChunk j : (LinkedList<EncodedChunk>) this.items) {
				flushed += j.frame.length;
			}
			if (this.offset == 0) {
				this.items.clear();
				this.bytes = 0;
				this.size = 0;
				return flushed;
			}
			// a partly written chunk has to be kept
			final EncodedChunk k = (EncodedChunk) this.items
					.getFirst();
			// E.g. frames of 100 and 50 with offset 30: 150 is counted, the 100-byte head stays
			// with bytes 100 and size 70, and 50 is returned.
			final LinkedList list = new LinkedList();
			list.add(k);
			this.items = list;
			this.bytes = k.frame.length;
			this.size = k.frame.length - this.offset;
			flushed -= this.bytes;
			return flushed;
		} finally {
			this.flushing = false;
		}
	}

	public int getPriority() {
		return priority;
	}

	public int getSize() {
		return size;
	}

	public int getBytes() {
		return bytes;
	}

	public boolean hasItems() {
		return this.items.size() > 0;
	}

	public synchronized int writeTo(final OutputStream out, final int packetTtl,
			final int maxPacketSize) throws IOException, InterruptedException {
		int count = 0;
		int remoteStub = packetTtl;
		while (this.flushing) {
			Thread.sleep(1L);
		}
		while (hasItems()) {
			final EncodedChunk frame = (EncodedChunk) this.items.getFirst();
			owner.owner.streamTable.insert(frame.frame);
			// A positive result is taken as the new offset inside this frame and ends the call;
			// any other result means the rest of the frame went out, so it is counted and removed.
			final int wroteTotal = ValueCodec.writeChunkLimited(out, frame,
					this.offset, remoteStub, maxPacketSize);
			if (wroteTotal > 0) {
				count += wroteTotal - this.offset;
				this.size -= wroteTotal - this.offset;
				this.offset = wroteTotal;
				break;
			}
			count += frame.frame.length - this.offset;
			// remoteStub drops by the whole packets just sent, e.g. 300 remaining bytes at
			// maxPacketSize 128 take off 2.
			remoteStub -= (frame.frame.length - this.offset)
					/ maxPacketSize;
			this.bytes -= frame.frame.length;
			this.size -= frame.frame.length - this.offset;
			this.offset = 0;
			this.items.removeFirst();
		}
		return count;
	}
}

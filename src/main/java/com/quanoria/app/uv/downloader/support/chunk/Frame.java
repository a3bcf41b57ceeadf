package com.quanoria.app.uv.downloader.support.chunk;

/**
 * Chunk message header. The timestamp is absolute for format 0 and a delta for the other formats;
 * the shorter formats take the fields they do not carry from the previous header of the chunk
 * stream.
 */
public final class Frame {

	/** Chunk stream id. */
	public int channelId;

	/** Header format 0 to 3, the top two bits of the basic header. */
	public int format;

	public int timestamp;

	/** Length of the whole message body. */
	public int length;

	public byte messageType;

	/** Message stream id, written little-endian. */
	public int messageStreamId;

	/** Format 3. */
	public Frame(final int channelId) {
		this.channelId = channelId;
		this.format = 3;
	}

	/** Format 2. */
	public Frame(final int channelId, final int timestamp) {
		this.channelId = channelId;
		this.timestamp = timestamp;
		this.format = 2;
	}

	/** Format 2; length, type and message stream id come from prev. */
	public Frame(final int channelId, final int timestamp, final Frame prev) {
		this(channelId, timestamp, prev.length, prev.messageType, prev.messageStreamId);
		this.format = 2;
	}

	/** Format 1. */
	public Frame(final int channelId, final int timestamp, final int length, final byte messageType) {
		this(channelId, timestamp, length, messageType, 0);
		this.format = 1;
	}

	/** Format 1; the message stream id comes from prev. */
	public Frame(final int channelId, final int timestamp, final int length, final byte messageType, final Frame prev) {
		this(channelId, timestamp, length, messageType, prev.messageStreamId);
		this.format = 1;
	}

	/** Format 0. */
	public Frame(final int channelId, final int timestamp, final int length, final byte messageType, final int messageStreamId) {
		this.channelId = channelId;
		this.timestamp = timestamp;
		this.length = length;
		this.messageType = messageType;
		this.messageStreamId = messageStreamId;
		this.format = 0;
	}

}

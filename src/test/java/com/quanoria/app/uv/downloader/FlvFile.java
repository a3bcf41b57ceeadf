package com.quanoria.app.uv.downloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads an FLV file tag by tag, checking the layout on the way (header, stream ids, back-pointers). */
final class FlvFile {
	static final class Tag {
		final int type;
		final long timestamp;
		final byte[] data;

		Tag(int type, long timestamp, byte[] data) {
			this.type = type;
			this.timestamp = timestamp;
			this.data = data;
		}
	}

	final int flags;
	final List<Tag> tags = new ArrayList<Tag>();

	FlvFile(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			final byte[] signature = new byte[3];
			in.readFully(signature);
			assertEquals("FLV", new String(signature, StandardCharsets.US_ASCII));
			assertEquals(1, in.readUnsignedByte());
			flags = in.readUnsignedByte();
			assertEquals(9, in.readInt());
			assertEquals(0, in.readInt());
			while (true) {
				final int type;
				try {
					type = in.readUnsignedByte();
				} catch (EOFException e) {
					break;
				}
				final int size = (in.readUnsignedShort() << 8) | in.readUnsignedByte();
				final long ts = ((in.readUnsignedShort() << 8) | in.readUnsignedByte()) | ((long) in.readUnsignedByte() << 24);
				assertEquals(0, (in.readUnsignedShort() << 8) | in.readUnsignedByte(), "stream id");
				final byte[] data = new byte[size];
				in.readFully(data);
				assertEquals(11 + size, in.readInt(), "previous tag size");
				tags.add(new Tag(type, ts, data));
			}
		}
	}

	int count(int type) {
		int n = 0;
		for (Tag t : tags) if (t.type == type) n++;
		return n;
	}

	boolean hasMetadata() {
		for (Tag t : tags) {
			if (t.type == 18 && new String(t.data, StandardCharsets.ISO_8859_1).startsWith("\u0002\u0000\nonMetaData")) return true;
		}
		return false;
	}

	/** A saved stream: audio, video and metadata tags, media timestamps never going back, about as long as the source. */
	static FlvFile assertStream(File file, long minDurationMs) throws IOException {
		final FlvFile flv = new FlvFile(file);
		assertTrue(flv.count(8) > 10, "audio tags");
		assertTrue(flv.count(9) > 10, "video tags");
		assertTrue(flv.hasMetadata(), "onMetaData tag");
		long last = -1, first = -1;
		for (Tag t : flv.tags) {
			if (t.type == 18) continue;
			if (first < 0) first = t.timestamp;
			assertTrue(t.timestamp >= last, "timestamps rise: " + t.timestamp + " after " + last);
			last = t.timestamp;
		}
		assertTrue(last - first >= minDurationMs, "duration " + (last - first));
		return flv;
	}
}

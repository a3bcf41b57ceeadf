/*
 * Feeds a FileStreamSink the metadata, audio, video and aggregate calls and reads the file back
 * against the FLV layout. That layout is a 13-byte header, then for each tag an 11-byte header,
 * the body and a 4-byte previous-tag size. The absolute and delta helpers build ByteMediaData the
 * way full and compressed headers would. The tests cover merging the tracks by time, dropped
 * video, the extended time byte, a short stream written at close, large metadata, and a failed
 * write reported by close.
 */
package com.quanoria.app.uv.downloader.support.sink;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.quanoria.app.uv.downloader.support.codec.ValueCodec;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.serialization.AmfEncoder;
import com.quanoria.app.uv.downloader.support.throttle.ByteMediaData;

/** The FLV file a FileStreamSink writes from the calls ProtocolMessageHandler makes: addAudio (audio), addVideo (video), addMetaData (onMetaData). */
class FlvWriterTest {
	@TempDir
	File dir;

	/** A message that came with a full (type 0) header: its time is absolute. */
	static ByteMediaData absolute(int time, byte... data) {
		return new ByteMediaData(time, time, new ByteArray(data));
	}

	/** A message that came with a compressed header: its time is a delta. */
	static ByteMediaData delta(int time, byte... data) {
		return new ByteMediaData(time, data);
	}

	@Test
	void headerTagsTimestampsAndDroppedVideo() throws IOException {
		final File file = new File(dir, "out.flv");
		final FileStreamSink sink = new FileStreamSink(file.getPath());
		final Map<String, Object> meta = new LinkedHashMap<String, Object>();
		meta.put("duration", 2.5);
		meta.put("width", 320);
		final byte[] avcHeader = { 0x17, 0, 0, 0, 0, 1, 0x42 }, aacHeader = { (byte) 0xAF, 0, 0x12, 0x10 },
				key = { 0x17, 1, 0, 0, 0, 0x65 }, sound = { (byte) 0xAF, 1, 0x21 }, inter = { 0x27, 1, 0, 0, 0, 0x41 },
				late = { (byte) 0xAF, 1, 0x22 };
		sink.addMetaData(meta);
		sink.addVideo(absolute(0, avcHeader));
		sink.addAudio(absolute(0, aacHeader));
		sink.addVideo(delta(40, key));
		sink.addAudio(delta(23, sound));
		sink.addVideo(delta(40)); // empty
		sink.addVideo(delta(40, new byte[] { 0x57, 0 })); // frame type 5
		sink.addVideo(delta(40, new byte[] { 0x17, 2, 0, 0, 0 })); // AVC end of sequence
		sink.addVideo(delta(40, inter));
		sink.addAudio(absolute(0x1000005, late)); // beyond 24 bits: the extended byte
		sink.close();

		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		final byte[] header = new byte[13];
		in.readFully(header);
		// The FLV signature, version 1, flags 5 (audio 4 plus video 1), a header size of 9, then
		// the first previous-tag size of 0.
		assertArrayEquals(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 }, header);

		// Merged by time, video first on a tie; deltas add up on their track.
		final int[] types = { 18, 9, 8, 8, 9, 9, 8 };
		final long[] times = { 0, 0, 0, 23, 40, 80, 0x1000005 };
		final byte[][] bodies = { null, avcHeader, aacHeader, sound, key, inter, late };
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], in.readUnsignedByte(), "type of tag " + i);
			// The size is a 24-bit big-endian field, read as a short followed by a byte.
			final int size = (in.readUnsignedShort() << 8) | in.readUnsignedByte();
			// The time is the 24-bit field plus the extended byte as bits 24 to 31; 0x1000005
			// needs it because it exceeds 0xFFFFFF.
			final long time = ((in.readUnsignedShort() << 8) | in.readUnsignedByte()) | ((long) in.readUnsignedByte() << 24);
			assertEquals(times[i], time, "time of tag " + i);
			assertEquals(0, (in.readUnsignedShort() << 8) | in.readUnsignedByte(), "stream id");
			final byte[] data = new byte[size];
			in.readFully(data);
			// Each previous-tag size is the 11-byte tag header plus the body.
			assertEquals(11 + size, in.readInt(), "previous tag size");
			if (bodies[i] != null) {
				assertArrayEquals(bodies[i], data, "data of tag " + i);
			} else {
				// The script tag body is an AMF0 data message, read without an object creator.
				final MethodCall event = ValueCodec.readMessage(new ByteArrayInputStream(data), new AmfEncoder(), null);
				assertEquals("onMetaData", event.name);
				assertEquals(meta, event.target);
				assertNull(event.arguments);
			}
		}
		// No further bytes follow the seventh tag.
		assertEquals(-1, in.read());
	}

	@Test
	void shortStreamIsWrittenAtClose() throws IOException {
		final File file = new File(dir, "short.flv");
		final FileStreamSink sink = new FileStreamSink(file.getPath());
		sink.addVideo(absolute(0, new byte[] { 0x17, 1, 0, 0, 0, 0x65 }));
		sink.addVideo(delta(40, new byte[] { 0x27, 1, 0, 0, 0, 0x41 }));
		sink.close();
		// Each video tag is an 11-byte header, a 6-byte body and a 4-byte previous-tag size: 13 +
		// 2 × 21 = 55.
		assertEquals(13 + 2 * (11 + 6 + 4), file.length(), "header and both video tags");
	}

	@Test
	void metadataOverSixteenKilobytesIsWritten() throws IOException {
		final File file = new File(dir, "meta.flv");
		final FileStreamSink sink = new FileStreamSink(file.getPath());
		final Map<String, Object> meta = new LinkedHashMap<String, Object>();
		// 2000 AMF0 numbers at 9 bytes each (a marker plus an 8-byte double) come to about 18000
		// bytes, over 16384.
		meta.put("times", Collections.nCopies(2000, 0.04)); // a long file's keyframe index
		sink.addMetaData(meta);
		sink.close();
		final byte[] flv = Files.readAllBytes(file.toPath());
		assertEquals(18, flv[13], "script tag");
		// The body starts after the 13-byte file header and the 11-byte tag header, and stops
		// before the final 4-byte previous-tag size.
		final MethodCall event = ValueCodec.readMessage(new ByteArrayInputStream(flv, 13 + 11, flv.length - 13 - 11 - 4), new AmfEncoder(), null);
		assertEquals(meta, event.target);
	}

	@Test
	void failedRawWriteMakesCloseThrow() {
		// The missing directory stops the file from being created; addAggregate returns without
		// throwing, and the failure surfaces at close.
		final FileStreamSink sink = new FileStreamSink(new File(dir, "missing/out.flv").getPath());
		sink.addAggregate(absolute(0, new byte[] { 9, 0, 0, 4 }));
		assertThrows(IOException.class, sink::close);
	}
}

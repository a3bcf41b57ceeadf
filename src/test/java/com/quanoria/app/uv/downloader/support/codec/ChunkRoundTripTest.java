/*
 * Checks RTMP chunking by joining ChunkSession instances to MemoryTransport. A turn with nothing
 * to read makes a session write what it has queued, and those bytes are fed to another session's
 * read listener in chosen pieces. Recorder logs each chunk format and each decoded message. The
 * tests check exact wire sizes and header bytes at the default chunk size of 128 and after a
 * change. They also cover HeaderCodec.writeChunked, partial writes and drops in StreamQueues,
 * CompositeStream reassembly, and how reading ends on a short or failing stream or on a chunk too
 * large for the buffer.
 */
package com.quanoria.app.uv.downloader.support.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.quanoria.app.uv.downloader.support.chunk.ByteArrayStream;
import com.quanoria.app.uv.downloader.support.chunk.CompositeStream;
import com.quanoria.app.uv.downloader.support.chunk.DelegatingStream;
import com.quanoria.app.uv.downloader.support.chunk.Frame;
import com.quanoria.app.uv.downloader.support.client.BandwidthCounter;
import com.quanoria.app.uv.downloader.support.io.BoundedInputStream;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.media.MediaData;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.protocol.BandwidthStats;
import com.quanoria.app.uv.downloader.support.protocol.NullSessionListener;
import com.quanoria.app.uv.downloader.support.protocol.ReadListener;
import com.quanoria.app.uv.downloader.support.protocol.Transport;
import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import com.quanoria.app.uv.downloader.support.throttle.ByteMediaData;

/** Messages written by one ChunkSession come back whole through another's PacketReader, both joined to a transport in memory. */
class ChunkRoundTripTest {
	/** Collects what the session writes; connect hands over the session's read listener. */
	static final class MemoryTransport implements Transport {
		/**
		 * Collects every write; turn resets it first, so each turn returns only the bytes written
		 * during that turn.
		 */
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final Map properties = new HashMap();
		final BandwidthCounter stats = new BandwidthCounter();
		/**
		 * Set by connect, which attachTransport calls; turn and receive cannot be used before
		 * that.
		 */
		ReadListener listener;

		public String getScheme() { return "rtmp"; }
		public String getRemoteHost() { return "memory"; }
		public int getRemotePort() { return 0; }
		public String getHost() { return "memory"; }
		public int getPort() { return 0; }
		public BandwidthStats getStats() { return stats; }
		public Map getProperties() { return properties; }
		public void connect(ReadListener l) { listener = l; }
		public void start() { }
		/**
		 * There is no input stream; all reading goes through the listener, using the stream handed
		 * to onData.
		 */
		public InputStream getInputStream() { return null; }
		public OutputStream getOutputStream() { return out; }
		public void close() { }

		/** A transport turn with nothing read: the session writes what it has queued. */
		byte[] turn() {
			out.reset();
			listener.onData(new ByteArrayInputStream(new byte[0]), 0);
			return out.toByteArray();
		}

		void receive(byte[] bytes, int from, int to) {
			// Hands over bytes from index from up to to (exclusive), and gives the listener their
			// count.
			listener.onData(new ByteArrayInputStream(bytes, from, to - from), to - from);
		}
	}

	/** Records the chunk formats and messages read, and applies a chunk size as ProtocolMessageHandler does. */
	static final class Recorder extends NullSessionListener {
		/**
		 * The receiving session, whose incoming chunk size is changed here when a chunk-size
		 * message arrives.
		 */
		final ChunkSession session;
		final List<Integer> formats = new ArrayList<Integer>();
		final List<String> messages = new ArrayList<String>();
		final List<byte[]> bodies = new ArrayList<byte[]>();

		Recorder(ChunkSession session) { this.session = session; }

		@Override public void onFrame(Frame frame) { formats.add(frame.format); }
		/**
		 * Applying the size here lets the receiver read the 1000-character invoke that follows as
		 * one larger chunk; the change is logged before that invoke.
		 */
		@Override public void onChunkSize(int timestamp, int chunkSize) { messages.add("chunk size " + chunkSize); session.setIncomingChunkSize(chunkSize); }
		@Override public void onAmf0Command(int timestamp, int streamId, MethodCall call) {
			messages.add(call.name + " " + call.transactionId + " on " + streamId);
			// Only string arguments are expected; the body is the string's bytes in the platform
			// charset, matching text.getBytes() in the test.
			bodies.add(((String) call.arguments).getBytes());
		}
		@Override public void onAudio(int timestamp, int streamId, MediaData data) {
			messages.add("audio at " + timestamp + " on " + streamId);
			final ByteArrayOutputStream copy = new ByteArrayOutputStream();
			try {
				// Copies the whole payload from offset 0 so the test can compare bytes; a failed
				// copy becomes an AssertionError and fails the test.
				data.writeTo(copy, 0, data.getSize());
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			bodies.add(copy.toByteArray());
		}
		@Override public void onBytes(int timestamp, int type, int streamId, byte[] data, Exception error) { messages.add("undecoded " + type); }
		@Override public void onFault(int level, String message, Exception error) { messages.add(message); }
		/**
		 * When there is an exception, its simple class name is appended; readingStopsAndIsReported
		 * compares this as an exact string.
		 */
		@Override public void onError(String message, Exception error) { messages.add(error == null ? message : message + ": " + error.getClass().getSimpleName()); }
	}

	static byte[] body(int size, int seed) {
		final byte[] b = new byte[size];
		// Each byte depends on the seed and its position and wraps mod 256 through the cast, so
		// bodies with different seeds differ and a swapped or shifted slice shows up; for example,
		// seed 1 at i 0 gives 31.
		for (int i = 0; i < size; i++) b[i] = (byte) (seed * 31 + i);
		return b;
	}

	@Test
	void longMessagesChunkSizeAndCompressedHeaders() throws IOException {
		final MemoryTransport outbound = new MemoryTransport(), inbound = new MemoryTransport();
		final ChunkSession sender = new ChunkSession(AmfVersion.AMF0, 0, 0), receiver = new ChunkSession(AmfVersion.AMF0, 0, 0);
		final Recorder recorder = new Recorder(receiver);
		receiver.setHandler(recorder);
		sender.attachTransport(outbound);
		receiver.attachTransport(inbound);

		// Four audio messages on one chunk stream (stream 1 gives csid 11), at the default chunk size of 128:
		// new, a new time, all the same, a new length.
		final byte[][] audio = { body(300, 1), body(300, 2), body(300, 3), body(50, 4) };
		final int[] times = { 0, 20, 20, 20 };
		for (int i = 0; i < audio.length; i++) sender.sendAudio(1, 1, new ByteMediaData(times[i], audio[i]));
		sender.sendChunkSize(4096);
		final byte[] first = outbound.turn();
		// At chunk size 128 a 300-byte body goes out in chunks of 128, 128 and 44 bytes, with two
		// one-byte continuation headers. That gives 12+300+2 = 314 with a full header, 4+300+2 =
		// 306 when only the time changes and 1+300+2 = 303 when nothing changes. The 50-byte
		// message takes an 8-byte header (58), and the chunk-size message is a 12-byte header plus
		// a 4-byte body (16).
		assertEquals(314 + 306 + 303 + 58 + 16, first.length);
		final int[] starts = { 0, 140, 314, 620, 923, 981 };
		final int[] basicHeaders = { 0x0B, 0xCB, 0x8B, 0xCB, 0x4B, 0x02 };
		// Each basic header holds the format in its top two bits and the chunk stream id below
		// them. 0x0B is format 0 on stream 11, 0xCB is format 3, 0x8B is format 2, 0x4B is format
		// 1, and 0x02 is format 0 on stream 2. Offset 140 is the first continuation header, after
		// 12+128 bytes.
		for (int i = 0; i < starts.length; i++) assertEquals(basicHeaders[i], first[starts[i]] & 0xFF, "basic header at " + starts[i]);
		assertArrayEquals(new byte[] { 0, 0, 20 }, Arrays.copyOfRange(first, 315, 318), "format 2 carries the time");
		// The chunk-size body starts after its 12-byte header, at 981+12 = 993, and holds 4096 as
		// a big-endian 32-bit value.
		assertArrayEquals(new byte[] { 0, 0, 0x10, 0 }, Arrays.copyOfRange(first, 993, 997));

		// The new chunk size applies to what is written after it: a 1000-character string goes in one chunk.
		sender.setOutgoingChunkSize(4096);
		final String text = "y".repeat(1000);
		sender.sendInvokeWithMode(0, 1, new MethodCall(5, "onStatus", null, text), AmfVersion.AMF0);
		final byte[] second = outbound.turn();
		assertEquals(0x03, second[0]);
		// Bytes 4 to 6 of a full header are the 24-bit message length, so the whole output being
		// 12 plus that length means one chunk with no continuation header.
		assertEquals(12 + (((second[4] & 0xFF) << 16) | ((second[5] & 0xFF) << 8) | (second[6] & 0xFF)), second.length);

		// The receiver gets the bytes in pieces cut inside a chunk body and inside a header.
		final byte[] wire = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, wire, first.length, second.length);
		// 200 falls inside the second chunk's body (bytes 141 to 268), and first.length + 5 falls
		// inside the invoke's 12-byte header.
		inbound.receive(wire, 0, 200);
		inbound.receive(wire, 200, first.length + 5);
		inbound.receive(wire, first.length + 5, wire.length);

		// Formats per chunk: 0,3,3 then 2,3,3 then 3,3,3 for the three 300-byte messages, 1 for
		// the 50-byte one, then 0 for the chunk-size message and 0 for the single-chunk invoke.
		assertEquals(List.of(0, 3, 3, 2, 3, 3, 3, 3, 3, 1, 0, 0), recorder.formats);
		assertEquals(List.of("audio at 0 on 1", "audio at 20 on 1", "audio at 20 on 1", "audio at 20 on 1", "chunk size 4096", "onStatus 5 on 1"), recorder.messages);
		for (int i = 0; i < audio.length; i++) assertArrayEquals(audio[i], recorder.bodies.get(i), "audio " + i);
		assertArrayEquals(text.getBytes(), recorder.bodies.get(4));
	}

	@Test
	void writeChunkedShortensTheHeadersAfterTheFirstSliceOfARangeWithinAnArray() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The range starts 10 bytes into a 310-byte array. Its 300 bytes at 128 per chunk take
		// three chunks, so 12 + 300 + 2 bytes, and both continuation headers are 0xC3, format 3 on
		// chunk stream 3.
		final int sent = HeaderCodec.writeChunked(out, new Frame(3, 0, 300, (byte) 20, 0), new ByteArray(body(310, 5), 10, 300), 128);
		final byte[] wire = out.toByteArray();
		assertEquals(12 + 300 + 2, sent);
		assertEquals(sent, wire.length);
		assertEquals(0xC3, wire[12 + 128] & 0xFF);
		assertEquals(0xC3, wire[12 + 128 + 1 + 128] & 0xFF);
	}

	@Test
	void queuedMediaCountsWhatIsWrittenAndWhatIsDropped() throws IOException, InterruptedException {
		final StreamQueues queues = new StreamQueues(new ChunkSession(AmfVersion.AMF0, 0, 0));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		// A budget of two chunks writes 256 of 300 bytes; the next round writes the rest.
		queues.drain(out, List.of(new DelegatingStream(new Frame(10, 0, 0, (byte) 9, 1), new ByteMediaData(0, body(300, 1)))), 129, 128);
		// What is left of stream 1's queued media: 300 - 256 = 44.
		assertEquals(44, queues.remainingFor(1));
		queues.drain(out, null, 1000, 128);
		assertEquals(0, queues.remainingFor(1));
		assertEquals(0, queues.getPendingBytes());

		// Media dropped before any of it is written leaves nothing for the next round to write.
		queues.drain(out, List.of(new DelegatingStream(new Frame(10, 0, 0, (byte) 9, 1), new ByteMediaData(0, body(300, 2)))), 0, 128);
		// dropQueued returns the number of bytes it dropped, here all 300, after which nothing is
		// pending.
		assertEquals(300, queues.dropQueued(1));
		assertEquals(0, queues.getPendingBytes());
		queues.drain(out, null, 1000, 128);
		// Only the first message reached out, 12 + 300 + 2 = 314 bytes, with nothing from the
		// dropped one.
		assertEquals(12 + 300 + 2, out.size());
	}

	@Test
	void reassembledMessageWritesFromAnOffsetAndReadsToTheEnd() throws IOException {
		final byte[] bytes = body(300, 3);
		final CompositeStream message = new CompositeStream(new Frame(4, 0, 300, (byte) 8, 1), 3);
		// Two slices of 128 and 172 bytes make up the 300-byte message.
		message.append(new ByteArrayStream(message.frame, Arrays.copyOfRange(bytes, 0, 128)));
		message.append(new ByteArrayStream(message.frame, Arrays.copyOfRange(bytes, 128, 300)));

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Offset 100 with length 100 crosses the slice boundary at 128; the return value is the
		// count written.
		assertEquals(100, message.writeTo(out, 100, 100));
		assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), out.toByteArray());

		final InputStream in = message.getInputStream();
		assertArrayEquals(bytes, in.readNBytes(300));
		// After the 300 bytes the stream reports its end with -1.
		assertEquals(-1, in.read(new byte[10], 0, 10));
	}

	@Test
	void readingStopsAndIsReportedWhenTheStreamEndsOrFails() {
		// Each expected message is this prefix plus the exception's simple name, as
		// Recorder.onError formats it.
		final String failed = "Failed to read bytes from the transport input stream: ";
		final String[] errors = { "EOFException", "IOException" };
		final InputStream[] streams = {
				// a tunnel response that ends after 3 of the 10 bytes it announced
				new BoundedInputStream(new ByteArrayInputStream(new byte[] { 3, 0, 0 }), 10),
				new InputStream() {
					// read always fails while available claims 10 bytes, so the reader does
					// attempt a read.
					@Override public int read() throws IOException { throw new IOException("Connection reset"); }
					@Override public int available() { return 10; }
				} };
		for (int i = 0; i < streams.length; i++) {
			final InputStream in = streams[i];
			final MemoryTransport inbound = new MemoryTransport();
			final ChunkSession receiver = new ChunkSession(AmfVersion.AMF0, 0, 0);
			final Recorder recorder = new Recorder(receiver);
			receiver.setHandler(recorder);
			// The preemptive timeout fails the test if reading hangs instead of ending on the
			// error.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
				receiver.attachTransport(inbound);
				inbound.listener.onData(in, 10);
			});
			// Each stream yields exactly one logged message, the read failure, and nothing
			// decoded.
			assertEquals(List.of(failed + errors[i]), recorder.messages);
		}
	}

	@Test
	void chunksLargerThanTheReadBuffer() throws IOException {
		final MemoryTransport outbound = new MemoryTransport();
		// A write buffer that holds a whole 30000-byte chunk.
		final ChunkSession sender = new ChunkSession(AmfVersion.AMF0, 0, 65536);
		sender.attachTransport(outbound);
		// The chunk-size message goes out at the old size. setOutgoingChunkSize afterwards makes
		// the audio go out in chunks of up to 65536 bytes, so each 30000-byte body is a single
		// chunk.
		sender.sendChunkSize(65536);
		final byte[] chunkSize = outbound.turn();
		sender.setOutgoingChunkSize(65536);
		final byte[][] audio = { body(30000, 1), body(30000, 2), body(30000, 3) };
		for (int i = 0; i < audio.length; i++) sender.sendAudio(1, 1, new ByteMediaData(0, audio[i]));
		final byte[] media = outbound.turn();
		final byte[] wire = Arrays.copyOf(chunkSize, chunkSize.length + media.length);
		System.arraycopy(media, 0, wire, chunkSize.length, media.length);

		// Up to the limit the buffer grows; the second message is cut where its first 17000 bytes are in.
		final MemoryTransport inbound = new MemoryTransport();
		final ChunkSession receiver = new ChunkSession(AmfVersion.AMF0, 0, 0);
		final Recorder recorder = new Recorder(receiver);
		receiver.setHandler(recorder);
		receiver.attachTransport(inbound);
		// The cut lies inside the second audio message's body, so the receiver must keep a partly
		// read 30000-byte chunk across two onData calls.
		final int cut = chunkSize.length + 12 + 30000 + 12 + 17000;
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			inbound.receive(wire, 0, cut);
			inbound.receive(wire, cut, wire.length);
		});
		assertEquals(List.of("chunk size 65536", "audio at 0 on 1", "audio at 0 on 1", "audio at 0 on 1"), recorder.messages);
		for (int i = 0; i < audio.length; i++) assertArrayEquals(audio[i], recorder.bodies.get(i), "audio " + i);

		// Past the limit a chunk that cannot fit ends the reading with an error.
		final MemoryTransport limited = new MemoryTransport();
		final ChunkSession small = new ChunkSession(AmfVersion.AMF0, 0, 0);
		final Recorder smallRecorder = new Recorder(small);
		small.setHandler(smallRecorder);
		// 16384 is below the 30000-byte chunk, so the buffer cannot grow to hold it.
		small.setMaxBufferSize(16384);
		small.attachTransport(limited);
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> limited.receive(wire, 0, wire.length));
		// Only the last logged message is checked, since the chunk-size message and possibly
		// others are logged before the failure.
		assertEquals("Packet size exceeds 'maxPacketSize'", smallRecorder.messages.get(smallRecorder.messages.size() - 1));
	}
}

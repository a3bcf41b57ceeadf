/*
 * Encodes MethodCall messages with ValueCodec and reads them back, checking that AMF0 and AMF3
 * values keep their Java type, value and object identity. The encode helper picks the writer from
 * the version and returns the encoded bytes as a stream. A null version gives an AMF0 data
 * message, read with readMessage. AMF0 gives a command read with readTaggedMessage, and AMF3 gives
 * one read with readTypedMessage. Some tests compare only the last bytes of a message. One appends
 * hand-written AMF3 bytes after an encoded header to test traits sent again by reference.
 */
package com.quanoria.app.uv.downloader.support.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.quanoria.app.uv.downloader.support.amf.AmfWriter;
import com.quanoria.app.uv.downloader.support.amf.ArrayCollection;
import com.quanoria.app.uv.downloader.support.amf.MixedArray;
import com.quanoria.app.uv.downloader.support.amf.ObjectProxy;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.message.MethodCall;
import com.quanoria.app.uv.downloader.support.model.Undefined;
import com.quanoria.app.uv.downloader.support.model.XmlDocument;
import com.quanoria.app.uv.downloader.support.rtmp2.AmfVersion;
import com.quanoria.app.uv.downloader.support.serialization.AmfEncoder;
import com.quanoria.app.uv.downloader.support.serialization.DefaultObjectCreator;

/** AMF values round-tripped through the message coders that MethodInvocationEncoder and readAndDispatch use. */
class AmfMessageTest {
	/**
	 * One object creator passed to every encode and read call in this class.
	 */
	static final DefaultObjectCreator CREATOR = new DefaultObjectCreator();

	/** The bytes of a command (types 20 and 17) or, with a null version, of an AMF0 data message (type 18). */
	static InputStream encode(MethodCall call, AmfVersion version) throws IOException {
		final ByteArray target = new ByteArray(200000);
		// A null version selects the data-message writer; otherwise the encoder is put in AMF3
		// mode only when the version is AMF3, so AMF0 commands get a plain encoder.
		final ByteArray encoded = version == null ? ValueCodec.encodeMessage(target, call, new AmfEncoder(), CREATOR)
				: ValueCodec.encodeMessageWithMode(target, call, version, new AmfEncoder(version == AmfVersion.AMF3), CREATOR);
		// The encoded bytes are bounded by the returned ByteArray's offset and length, not by the
		// whole data array.
		return new ByteArrayInputStream(encoded.data, encoded.offset, encoded.length);
	}

	static Map<String, Object> map(Object... pairs) {
		final Map<String, Object> m = new LinkedHashMap<String, Object>();
		// Arguments alternate key and value: an odd count fails with
		// ArrayIndexOutOfBoundsException on the last key, and a key that is not a String fails
		// with ClassCastException.
		for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
		return m;
	}

	/** An externalizable value whose body is one AMF3 value. */
	public static class Ext implements Externalizable {
		public Object value;

		/**
		 * The public no-argument constructor lets the reader create an Ext from its class name
		 * before readExternal fills it in.
		 */
		public Ext() {
		}

		Ext(Object value) {
			this.value = value;
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			// Writes exactly one value, and readExternal reads exactly one back, so the body ends
			// where that value ends.
			out.writeObject(value);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			value = in.readObject();
		}
	}

	/** A typed object written by its public fields. */
	public static class Point {
		public int x = 1;
	}

	/** The last n bytes of an encoded message. */
	static byte[] tail(InputStream in, int n) throws IOException {
		// Reads the stream to its end; an n larger than the message gives a negative start, and
		// copyOfRange throws.
		final byte[] b = in.readAllBytes();
		return Arrays.copyOfRange(b, b.length - n, b.length);
	}

	@Test
	void commandCarriesEveryAmf0Type() throws IOException {
		// info is written first as the command's target, so its later uses in args, both nested
		// and direct, must come back as that same object.
		final Map<String, Object> info = map("level", "status", "code", "NetStream.Play.Start");
		// 70000 characters is past the 65535 limit of a short AMF0 string, so this value needs the
		// long-string form.
		final String longString = "x".repeat(70000);
		final Date date = new Date(1700000000123L);
		final Object[] args = { 1, 2.5, 3e9, true, false, "play", longString, null, Undefined.INSTANCE,
				new MixedArray(map("duration", 10.5), Arrays.asList("a")), Arrays.asList(1, "two", 3.5), date,
				map("inner", info), info };
		final MethodCall read = ValueCodec.readTaggedMessage(encode(new MethodCall(7, "_result", info, args), AmfVersion.AMF0), new AmfEncoder(), CREATOR);

		assertEquals("_result", read.name);
		assertEquals(7, read.transactionId);
		assertEquals(info, read.target);
		final Object[] got = (Object[]) read.arguments;
		assertEquals(args.length, got.length);
		assertEquals(Integer.valueOf(1), got[0], "a whole number in int range is an Integer");
		assertEquals(Double.valueOf(2.5), got[1]);
		assertEquals(Double.valueOf(3e9), got[2], "a whole number beyond int range stays a Double");
		assertEquals(Boolean.TRUE, got[3]);
		assertEquals(Boolean.FALSE, got[4]);
		assertEquals("play", got[5]);
		assertEquals(longString, got[6]);
		assertNull(got[7]);
		assertSame(Undefined.INSTANCE, got[8]);
		// Map.equals ignores order, so this only checks that the one dense element comes back
		// under the key "0" beside the named entry.
		assertEquals(map("0", "a", "duration", 10.5), got[9], "an ECMA array comes back as a map");
		assertEquals(List.of(1, "two", 3.5), got[10]);
		assertEquals(date, got[11]);
		assertSame(read.target, ((Map) got[12]).get("inner"), "a nested reference resolves to the object read first");
		assertSame(read.target, got[13]);
	}

	@Test
	void dataMessageAndAmf3CommandRoundTrip() throws IOException {
		// The doubles 10.0 and 320.0 must come back as the Integers 10 and 320 for the map
		// comparison below to hold, while 29.97 stays a Double.
		final MethodCall meta = ValueCodec.readMessage(encode(new MethodCall("onMetaData",
				new MixedArray(map("duration", 10.0, "width", 320.0, "framerate", 29.97), null), null), null), new AmfEncoder(), CREATOR);
		assertEquals("onMetaData", meta.name);
		assertEquals(map("duration", 10, "width", 320, "framerate", 29.97), meta.target);
		assertNull(meta.arguments);

		// Map.equals compares entries with equals, so each value must return with its Java type: 5
		// as an Integer, 2.5 as a Double and 3000000000L as a Long.
		final Map<String, Object> value = map("code", "NetStream.Play.Start", "count", 5, "ratio", 2.5, "big", 3000000000L,
				"tags", Arrays.asList("code", "NetStream.Play.Start"));
		final MethodCall read = ValueCodec.readTypedMessage(encode(new MethodCall(3, "onStatus", null, value), AmfVersion.AMF3), new AmfEncoder(), CREATOR);
		assertEquals("onStatus", read.name);
		assertEquals(3, read.transactionId);
		assertNull(read.target);
		assertEquals(value, read.arguments, "strings written again come back through the AMF3 string references");
	}

	@Test
	void externalizableSentAgainByTraitsReference() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The header of a command with no arguments comes first; the argument bytes are appended
		// after it by hand.
		encode(new MethodCall(1, "_result", null, null), AmfVersion.AMF3).transferTo(bytes);
		final DataOutputStream out = new DataOutputStream(bytes);
		final AmfEncoder strings = new AmfEncoder();
		// [ArrayCollection [1], ArrayCollection by traits reference [2]], then an Ext whose body is a third by reference
		out.write(new byte[] { 0x11, 0x09, 0x05, 0x01, 0x0a, 0x07 });
		AmfWriter.writeString(out, "flex.messaging.io.ArrayCollection", strings);
		out.write(new byte[] { 0x09, 0x03, 0x01, 0x04, 0x01, 0x0a, 0x01, 0x09, 0x03, 0x01, 0x04, 0x02, 0x11, 0x0a, 0x07 });
		AmfWriter.writeString(out, Ext.class.getName(), strings);
		out.write(new byte[] { 0x0a, 0x01, 0x09, 0x03, 0x01, 0x04, 0x03 });
		// The reader must rebuild the second collection and the one inside Ext from traits it has
		// already read; their single elements 1, 2 and 3 show which one ended up where.
		final Object[] args = (Object[]) ValueCodec.readTypedMessage(new ByteArrayInputStream(bytes.toByteArray()), new AmfEncoder(), CREATOR).arguments;

		assertEquals(2, args.length);
		assertEquals(List.of(1), ((ArrayCollection) ((List) args[0]).get(0)).list);
		assertEquals(List.of(2), ((ArrayCollection) ((List) args[0]).get(1)).list);
		assertEquals(List.of(3), ((ArrayCollection) ((Ext) args[1]).value).list);
	}

	@Test
	void externalizableRoundTrip() throws IOException {
		final MethodCall read = ValueCodec.readTypedMessage(encode(new MethodCall(1, "_result", null,
				new Ext(Arrays.asList(new XmlDocument("<a/>"), "hello", "hello"))), AmfVersion.AMF3), new AmfEncoder(), CREATOR);
		// The Ext is created from its class name, and its readExternal reads the list back as its
		// body.
		final List body = (List) ((Ext) read.arguments).value;
		assertEquals("<a/>", ((XmlDocument) body.get(0)).content);
		assertEquals(List.of("hello", "hello"), body.subList(1, 3), "XML takes an object index, not a string one");
	}

	@Test
	void valuesInsideTypedObjectsCarryNoAmf3Marker() throws IOException {
		// tail keeps only the final bytes, so the class and member headers before them are not
		// compared; 4, 6 and 8 are the lengths of the expected arrays.
		assertArrayEquals(new byte[] { 0x03, 'x', 0x04, 0x01 }, tail(encode(new MethodCall(1, "_result", null, new Point()), AmfVersion.AMF3), 4),
				"the member name x, then the integer 1");
		final ArrayCollection collection = new ArrayCollection();
		collection.list.add(1);
		assertArrayEquals(new byte[] { 'n', 0x09, 0x03, 0x01, 0x04, 0x01 }, tail(encode(new MethodCall(1, "_result", null, collection), AmfVersion.AMF3), 6),
				"the class name, then the array [1]");
		assertArrayEquals(new byte[] { 'y', 0x09, 0x01, 0x03, 'a', 0x04, 0x01, 0x01 },
				tail(encode(new MethodCall(1, "_result", null, new ObjectProxy(map("a", 1))), AmfVersion.AMF3), 8), "the class name, then the map {a: 1}");
	}

	@Test
	void domDocumentIsSentAsItsMarkup() throws IOException, ParserConfigurationException {
		final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement("list")).appendChild(doc.createElement("item")).setTextContent("1");
		final MethodCall read = ValueCodec.readTypedMessage(encode(new MethodCall(1, "_result", null, doc), AmfVersion.AMF3), new AmfEncoder(), CREATOR);
		final String content = ((XmlDocument) read.arguments).content;
		// endsWith leaves room for anything the serializer writes before the root element, such as
		// an XML declaration; the content doubles as the failure message so that a mismatch shows
		// the markup.
		assertTrue(content.endsWith("<list><item>1</item></list>"), content);
	}

	@Test
	void amf3DataMessageWithOneValueKeepsItAsTarget() throws IOException {
		final Map<String, Object> meta = map("duration", 10, "width", 320);
		// The writer leaves out a null target, so these bytes are the name and the one value.
		final ByteArray encoded = ValueCodec.encodeMessageWithMarker(new ByteArray(1000), new MethodCall("onMetaData", null, meta), new AmfEncoder(true), CREATOR);
		final MethodCall read = ValueCodec.readPrefixedMessage(new ByteArrayInputStream(encoded.data, encoded.offset, encoded.length), new AmfEncoder(true), CREATOR);
		assertEquals("onMetaData", read.name);
		// With one value after the name, the reader keeps that value as the target and leaves
		// arguments null, as in the AMF0 onMetaData case above.
		assertEquals(meta, read.target);
		assertNull(read.arguments);
	}
}

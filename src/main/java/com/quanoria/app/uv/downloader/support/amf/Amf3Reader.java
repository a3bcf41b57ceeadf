/*
 * Decodes AMF3 values from a DataInput into Java objects: readObject reads a type marker, and
 * readTyped hands off to one reader per type, which calls back into readObject for nested values.
 * Repeated values are shared through three reference tables in one EncoderContext: table 2 for
 * strings, table 3 for traits, and table 1 for every other referenced value. Values must therefore
 * be read in stream order with a single context. Each new value is registered before its children
 * are read, so back-references from inside it resolve. Objects with a class name are built through
 * the ObjectCreator.
 */
package com.quanoria.app.uv.downloader.support.amf;

import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.io.NumberReader;
import com.quanoria.app.uv.downloader.support.model.EncoderContext;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;
import com.quanoria.app.uv.downloader.support.model.Traits;
import com.quanoria.app.uv.downloader.support.model.UnknownType;
import com.quanoria.app.uv.downloader.support.model.Undefined;
import com.quanoria.app.uv.downloader.support.model.XmlDocument;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Amf3Reader {

	public static Object readObject(final DataInput di, final EncoderContext ctx, final ObjectCreator cr) throws IOException {
		// The marker is a signed byte, so markers of 0x80 and above come out negative and reach
		// the default case of readTyped. A leading 0x11 is passed over, and the next byte is used
		// as the marker.
		int type = di.readByte();
		if (type == 0x11) {
			type = di.readByte();
		}
		return readTyped(di, type, ctx, cr);
	}

	public static Object readTyped(final DataInput di, final int type,
	    final EncoderContext ctx, final ObjectCreator cr)
			throws IOException {
		switch (type) {
		case 0x00:
			return Undefined.INSTANCE;
		case 0x01:
			return null;
		case 0x02:
			return Boolean.FALSE;
		case 0x03:
			return Boolean.TRUE;
		case 0x04:
			return readUInt29(di);
		case 0x05:
			return readNumber(di);
		case 0x06:
			return readString(di, ctx);
		case 0x08:
			return readDate(di, ctx);
		case 0x09:
			return readArray(di, ctx, cr);
		case 0x0a:
			return readTypedObject(di, ctx, cr);
		// Markers 0x07 and 0x0b are both read as XML, with the same length-or-reference header.
		case 0x07:
		case 0x0b:
			return readXml(di, ctx);
		case 0x0c:
			return readByteArray(di, ctx);
		// Only the marker has been consumed at this point, so any payload that belongs to an
		// unknown type stays in the input.
		default:
			return new UnknownType(type);
		}
	}

	public static Number readNumber(final DataInput di) throws IOException {
		final double d = di.readDouble();
		// Whole-valued doubles come back as Long, so 3.0 gives Long 3 while 2.5 stays a Double.
		// NaN never equals its rounded value, so it also stays a Double.
		if (d == Math.round(d)) {
			return Long.valueOf((long) d);
		} else {
			return Double.valueOf(d);
		}
	}

	// Variable-length integer: up to three 7-bit bytes, the fourth byte carries 8 bits.
	public static Integer readUInt29(final DataInput di) throws IOException {
		final int READ_COUNT = 0x04;

		int b = 0;
		int n = 0;
		int i;
		// The loop condition reads the fourth byte itself, before the i < 3 test stops the loop,
		// so at most four bytes are consumed. For 0x81 0x00 the loop keeps 1 and exits with i = 1,
		// and the result is (1 << 7) | 0 = 128.
		for (i = 0; ((b = di.readByte() & 0xff) & 0x80) != 0 && i < (READ_COUNT - 1); i++) {
			n = (n << 7) | (b & 0x7f);
		}
		if (i < (READ_COUNT - 1)) {
			n = (n << 7) | b;
		} else {
			n = (n << 8) | b;
			// Bit 28 is the sign of the 29-bit value and is copied into the top three bits. Four
			// 0xff bytes give 0x1fffffff, which becomes -1.
			if ((n & 0x10000000) != 0) {
				n |= 0xe0000000;
			}
		}
		return Integer.valueOf(n);
	}

	/**
	 * This key in a traits member map marks objects that carry extra name and value pairs after
	 * their sealed members.
	 */
	private static final String DYNAMIC_MARKER = "__dynamic__";

	/**
	 * This key marks traits whose body is read through readExternal, so a later reference to those
	 * traits takes the externalizable path as well.
	 */
	private static final String EXTERNALIZABLE_MARKER = "__externalizable__";

	public static String readString(final DataInput di, final EncoderContext ctx) throws IOException {
		// The low bit separates an inline value (1) from a reference (0), and the remaining bits
		// are a byte length or a table index. For example, v = 6 is reference 3, and v = 7 is an
		// inline three-byte string.
		final int v = readUInt29(di);
		// The empty string is never added to table 2, so it never takes up a reference index.
		if (v == 0x01) {
			return "";
		}
		if ((v & 1) == 0) {
			return (String) ctx.getReference(2, v >> 1);
		}
		final String s = NumberReader.readUtf8(di, v >> 1);
		ctx.addReference(2, s);
		return s;
	}

	public static XmlDocument readXml(final DataInput di, final EncoderContext ctx) throws IOException {
		final int v = readUInt29(di);
		// An empty XML document, unlike an empty string, is registered too.
		if (v == 1) {
			final XmlDocument empty = new XmlDocument("");
			ctx.addReference(1, empty);
			return empty;
		}
		if ((v & 1) == 0) {
			return (XmlDocument) ctx.getReference(1, v >> 1);
		}
		final XmlDocument xd = new XmlDocument(NumberReader.readUtf8(di, v >> 1));
		ctx.addReference(1, xd);
		return xd;
	}

	public static Date readDate(final DataInput di, final EncoderContext ctx) throws IOException {
		final int v = readUInt29(di);
		if ((v & 1) == 0) {
			return (Date) ctx.getReference(1, v >> 1);
		}
		// The milliseconds are read as a double and truncated to a long.
		final Date d = new Date((long) di.readDouble());
		ctx.addReference(1, d);
		return d;
	}

	public static Object readArray(final DataInput di, final EncoderContext ctx, final ObjectCreator cr)
			throws IOException {
		final int v = readUInt29(di);
		if ((v & 1) == 0) {
			return ctx.getReference(1, v >> 1);
		}
		final int len = v >> 1;
		// A sign-extended header such as -1 gives a length of -1, which is rejected before
		// anything is allocated.
		if (len < 0) {
			throw new IOException("Invalid array length: " + len);
		}
		// The first associative key decides the result. An empty key gives a plain list, a key
		// with len 0 gives a map, and a key with a nonzero len gives a MixedArray whose properties
		// come before its elements in the stream.
		final String key = readString(di, ctx);
		if ("".equals(key)) {
			// Capacity is capped at 1032, so a large declared length does not preallocate memory,
			// although the list still grows to len entries.
			final List l = new ArrayList(Math.min(len, 1024) + 8);
			ctx.addReference(1, l);
			return readListEntries(l, len, di, ctx, cr);
		}
		if (len == 0) {
			final Map m = new LinkedHashMap();
			ctx.addReference(1, m);
			return readMapEntries(m, key, di, ctx, cr);
		}
		final MixedArray ma = new MixedArray(new LinkedHashMap(), new ArrayList(Math.min(len, 1024) + 8));
		ctx.addReference(1, ma);
		readMapEntries(ma.properties, key, di, ctx, cr);
		readListEntries(ma.elements, len, di, ctx, cr);
		return ma;
	}

	/**
	 * The first key must already be read and non-empty. Each value is stored under its key, a
	 * repeated key replaces the earlier value, and the first empty key ends the map.
	 */
	public static Map readMapEntries(final Map m, String key, final DataInput di, final EncoderContext ctx,
			final ObjectCreator cr) throws IOException {
		for (;;) {
			m.put(key, readObject(di, ctx, cr));
			key = readString(di, ctx);
			if ("".equals(key)) {
				break;
			}
		}
		return m;
	}

	public static List readListEntries(final List l, final int len, final DataInput di, final EncoderContext ctx,
			final ObjectCreator cr) throws IOException {
		for (int i = 0; i < len; i++) {
			l.add(readObject(di, ctx, cr));
		}
		return l;
	}

	public static ByteArray readByteArray(final DataInput di, final EncoderContext ctx) throws IOException {
		final int v = readUInt29(di);
		if ((v & 1) == 0) {
			return (ByteArray) ctx.getReference(1, v >> 1);
		}
		final byte[] buf = readBytes(di, v >> 1);
		final ByteArray ba = new ByteArray(buf);
		ctx.addReference(1, ba);
		return ba;
	}

	private static byte[] readBytes(final DataInput di, final int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid byte array length: " + len);
		}
		final int chunkSize = 8192;
		// Lengths up to 8192 bytes are read into one array. Longer ones pass through a chunk
		// buffer, so memory grows only with the bytes actually received, and a short stream fails
		// in readFully before the full declared size is allocated.
		if (len <= chunkSize) {
			final byte[] buf = new byte[len];
			di.readFully(buf);
			return buf;
		}
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
		final byte[] chunk = new byte[chunkSize];
		int left = len;
		while (left > 0) {
			final int n = Math.min(left, chunk.length);
			di.readFully(chunk, 0, n);
			bos.write(chunk, 0, n);
			left -= n;
		}
		return bos.toByteArray();
	}

	public static Object readTypedObject(final DataInput di, final EncoderContext ctx,
	    final ObjectCreator cr)
			throws IOException {
		final int v = readUInt29(di);
		if ((v & 1) == 0) {
			return ctx.getReference(1, v >> 1);
		}
		// The header bits, from low to high, mean: inline object, inline traits, externalizable,
		// dynamic, then the sealed member count. For example, 0x0b gives x = 5 and t = 2, which is
		// an inline, non-externalizable, dynamic type with no sealed members.
		final int x = v >> 1;
		// A traits reference to externalizable traits goes on to read the body as below.
		final Traits ref = ((x & 1) == 0) ? (Traits) ctx.getReference(3, x >> 1) : null;
		if (ref != null && !ref.members.containsKey(EXTERNALIZABLE_MARKER)) {
			return readDynamicObject(di, ref, ctx, cr);
		}
		final int t = x >> 1;
		// inline traits: dynamic flag followed by the sealed member count
		if (ref == null && (t & 1) == 0) {
			final boolean dynamic = ((t >> 1) & 1) != 0;
			final int moc = (t >> 2);
			final String cn = readString(di, ctx);
			final Map members = new LinkedHashMap();
			for (int i = 0; i < moc; i++) {
				// The member values are placeholders. readDynamicObject uses only the keys, and
				// their insertion order is the order of the sealed values in the stream.
				members.put(readString(di, ctx), "<>");
			}
			if (dynamic) {
				members.put(DYNAMIC_MARKER, "<>");
			}
			final Traits tr = new Traits(cn, members);
			// The traits are registered before the body, so later objects of this type can refer
			// to them by index.
			ctx.addReference(3, tr);
			return readDynamicObject(di, tr, ctx, cr);
		}

		// Externalizable objects: the traits are registered by class name and marked externalizable,
		// before the body, to keep the table 3 indices aligned.
		final String cn = (ref != null) ? ref.className : readString(di, ctx);
		if (ref == null) {
			ctx.addReference(3, new Traits(cn, Collections.singletonMap(EXTERNALIZABLE_MARKER, "<>")));
		}
		// Each wrapper is registered before its body so that the body can refer back to it. The
		// body must decode to a Collection here, and to a Map for the proxy, or the cast fails.
		if ("flex.messaging.io.ArrayCollection".equals(cn)) {
			final ArrayCollection collection = new ArrayCollection();
			ctx.addReference(1, collection);
			collection.list.addAll((Collection) readObject(di, ctx, cr));
			return collection;
		}
		if (ObjectProxy.OBJECT_PROXY_NAME.equals(cn)) {
			final ObjectProxy proxy = new ObjectProxy();
			ctx.addReference(1, proxy);
			proxy.properties.putAll((Map) readObject(di, ctx, cr));
			return proxy;
		}
		final Externalizable ext = cr.newExternalizable(cn);
		if (ext != null) {
			ctx.addReference(1, ext);
			try {
				// This requires di to also be an InputStream. readExternal then reads the body
				// through a new AmfInput that is given the same context and creator.
				final AmfInput in =
				    new AmfInput((InputStream) di, ctx, cr);
				ext.readExternal(in);
			} catch (final ClassNotFoundException e) {
				throw new IOException(e.getMessage());
			}
		}
		return ext;
	}

	public static Object readDynamicObject(final DataInput di, final Traits tr, final EncoderContext ctx,
			final ObjectCreator cr) throws IOException {
		// A placeholder holding the class name takes this object's index before any member is
		// read. References to the object from inside its own members therefore get the
		// placeholder, and the index is repointed to the final result afterwards.
		final Traits u = new Traits(tr.className);
		final int rix = ctx.addReference(1, u);
		final boolean dynamic = tr.members.containsKey(DYNAMIC_MARKER);
		final Map members = new LinkedHashMap();
		// Sealed values are read in the key order of the traits, skipping the dynamic marker.
		for (final String k : (Set<String>) tr.members.keySet()) {
			if (DYNAMIC_MARKER.equals(k)) {
				continue;
			}
			members.put(k, readObject(di, ctx, cr));
		}
		if (dynamic) {
			// Dynamic name and value pairs follow the sealed values until an empty name is read.
			for (String k = ""; !"".equals(k = readString(di, ctx));) {
				members.put(k, readObject(di, ctx, cr));
			}
		}
		// An empty class name yields the plain member map. Otherwise the placeholder receives the
		// members and is returned as is when there is no creator, or passed to the creator when
		// there is one.
		if (u.className.length() == 0) {
			ctx.replaceReference(1, rix, members);
			return members;
		}
		u.members = members;
		final Object r = (cr == null) ? u : cr.newObject(u);
		ctx.replaceReference(1, rix, r);
		return r;
	}

	private Amf3Reader() {
	}

}

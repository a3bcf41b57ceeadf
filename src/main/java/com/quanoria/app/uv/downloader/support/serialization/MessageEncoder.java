/*
 * Serializes Java values into AMF0 bytes on a DataOutput. writeValue picks a type marker from the
 * value's runtime type and recurses through writeMembers for maps, typed objects and ECMA arrays.
 * Reference state lives in table 4 of the caller's EncoderContext, so the same context must be
 * used across one message for back-references to resolve. A container met again while its index
 * still fits in two bytes comes out as a reference. When no ObjectCreator is given,
 * DEFAULT_CREATOR supplies the members of typed objects.
 */
package com.quanoria.app.uv.downloader.support.serialization;

import com.quanoria.app.uv.downloader.support.amf.MixedArray;
import com.quanoria.app.uv.downloader.support.io.ByteArrayWriter;
import com.quanoria.app.uv.downloader.support.model.EncoderContext;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;
import com.quanoria.app.uv.downloader.support.model.Traits;
import com.quanoria.app.uv.downloader.support.model.Undefined;
import com.quanoria.app.uv.downloader.support.model.XmlDocument;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Static AMF0 encoders. Objects, ECMA arrays, strict arrays and typed objects are registered in
 * table 4 as they are written, and a value written again becomes a reference to it.
 */
public final class MessageEncoder {

    private static final ObjectCreator DEFAULT_CREATOR = new DefaultObjectCreator();

    /**
     * Writes the type marker and the value: a Map as an object, a MixedArray as an ECMA array, an
     * array or Collection as a strict array, and any other object as a typed object with the
     * members the creator gives.
     */
    public static void writeValue(final DataOutput out, final Object value, final EncoderContext ctx, final ObjectCreator cr) throws IOException {
        if (value == null) {
            out.write(0x05);
        } else if (value instanceof Number) {
            // Every Number, whether integral or not, goes out as an 8-byte double, so a Long above
            // 2^53 loses precision.
            out.write(0x00);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            out.write(0x01);
            out.writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof String) {
            final byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            // The length is measured in UTF-8 bytes, not chars. For example, 70000 bytes needs the
            // 4-byte length of marker 0x0c, while 65535 bytes still fits marker 0x02 with a short
            // length.
            if (bytes.length > 0xffff) {
                out.write(0x0c); // long string
                out.writeInt(bytes.length);
            } else {
                out.write(0x02);
                out.writeShort(bytes.length);
            }
            out.write(bytes);
        } else if (value instanceof Undefined) {
            out.write(0x06);
        } else if (value instanceof Date) {
            out.write(0x0b);
            // Written as milliseconds since the epoch, converted to a double.
            out.writeDouble(((Date) value).getTime());
            out.writeShort(0); // time zone, unused
        } else if (value instanceof XmlDocument) {
            final byte[] bytes = ((XmlDocument) value).content.getBytes(StandardCharsets.UTF_8);
            out.write(0x0f);
            out.writeInt(bytes.length);
            out.write(bytes);
        } else {
            // Only the container and typed-object branches below are tracked for references. All
            // the scalar values above are always written inline.
            final int i = ctx.indexOf(4, value);
            // A reference carries an unsigned 2-byte index, so a value found past index 65535 is
            // written out in full again and added a second time.
            if (i >= 0 && i <= 0xffff) {
                out.write(0x07); // reference
                out.writeShort(i);
                return;
            }
            // The value is registered before its contents are written, so a value that contains
            // itself is written as a reference to its own index instead of recursing without end.
            ctx.add(4, value);
            // The order of these tests decides which form a value takes when it fits more than
            // one. A MixedArray is checked first, then Map, then Collection, then Java arrays.
            if (value instanceof MixedArray) {
                final MixedArray array = (MixedArray) value;
                final int size = (array.elements == null ? 0 : array.elements.size());
                out.write(0x08);
                // Dense elements are written first, keyed by their index as text ("0", "1" and so
                // on), followed by the named properties. The count is the sum of both, so 3
                // elements and 2 properties give 5.
                out.writeInt(size + (array.properties == null ? 0 : array.properties.size()));
                for (int j = 0; j < size; j++) {
                    writeString(out, String.valueOf(j));
                    writeValue(out, array.elements.get(j), ctx, cr);
                }
                writeMembers(out, array.properties, ctx, cr);
            } else if (value instanceof Map) {
                out.write(0x03);
                writeMembers(out, (Map) value, ctx, cr);
            } else if (value instanceof Collection) {
                out.write(0x0a);
                out.writeInt(((Collection) value).size());
                for (final Object element : (Collection) value) {
                    writeValue(out, element, ctx, cr);
                }
            } else if (value.getClass().isArray()) {
                final int length = Array.getLength(value);
                out.write(0x0a);
                out.writeInt(length);
                for (int j = 0; j < length; j++) {
                    writeValue(out, Array.get(value, j), ctx, cr);
                }
            } else {
                // An existing Traits is written as it stands. Any other object gets its members
                // from the given creator, or from DEFAULT_CREATOR's public-field reflection when
                // the creator is null.
                final Traits traits = (value instanceof Traits) ? (Traits) value : (cr == null ? DEFAULT_CREATOR : cr).getTraits(value);
                // An empty class name writes an anonymous object with marker 0x03 instead of a
                // typed object with an empty name.
                if (traits.className.length() == 0) {
                    out.write(0x03);
                } else {
                    out.write(0x10);
                    writeString(out, traits.className);
                }
                writeMembers(out, traits.members, ctx, cr);
            }
        }
    }

    /**
     * Writes the string as a 2-byte length and UTF-8, with no type marker.
     */
    public static void writeString(final DataOutput out, final String s) throws IOException {
        // Member names and class names are written this way because AMF0 gives them no type
        // marker.
        final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    public static void writeName(final ByteArrayWriter out, final String name) throws IOException {
        writeString(out, name);
    }

    /**
     * Writes the name as a typed value.
     */
    public static void writeName(final ByteArrayWriter out, final String name, final EncoderContext ctx, final ObjectCreator cr) throws IOException {
        // This goes through writeValue, so the name gets its string marker, including the
        // long-string form for long names.
        writeValue(out, name, ctx, cr);
    }

    // name and value pairs, then the empty name and the object end marker
    private static void writeMembers(final DataOutput out, final Map members, final EncoderContext ctx, final ObjectCreator cr) throws IOException {
        if (members != null) {
            for (final Object entry : members.entrySet()) {
                // Keys become text through String.valueOf, so a null key is written as "null".
                // Members come out in the map's iteration order.
                writeString(out, String.valueOf(((Map.Entry) entry).getKey()));
                writeValue(out, ((Map.Entry) entry).getValue(), ctx, cr);
            }
        }
        // The terminator is an empty name (a zero length) followed by 0x09. Objects, typed objects
        // and ECMA arrays all end with it.
        out.writeShort(0);
        out.write(0x09);
    }

    private MessageEncoder() {
    }
}

/*
 * Encodes Java values as AMF3 bytes onto a DataOutput. writeTypedValue picks the encoding from a
 * TypeCodes lookup or, when there is no code, from instanceof checks, and calls itself again for
 * the elements, entries and members of containers. Through one shared EncoderContext, strings go
 * in table 6, traits in table 7, and dates, arrays, collections, maps, XML, byte arrays and
 * objects in table 5; a value found there is written as its index shifted left with a clear low
 * bit instead of being written again. The same context has to be kept for a whole message so that
 * these indexes count from its first value.
 */
package com.quanoria.app.uv.downloader.support.amf;

import com.quanoria.app.uv.downloader.support.model.Boxing;
import com.quanoria.app.uv.downloader.support.model.EncoderContext;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;
import com.quanoria.app.uv.downloader.support.model.TypeCodes;
import com.quanoria.app.uv.downloader.support.model.Traits;
import com.quanoria.app.uv.downloader.support.model.XmlDocument;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.io.NumberReader;

import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public final class AmfWriter
{
    /**
     * Writes the given {@code object} to the given {@code DataOutput}, prefixing
     * the value with the AMF3 marker.
     *
     * @return always {@code true}
     */
    public static boolean write(final DataOutput out, final Object object, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        // Passing amf0 as true makes writeValue put the 17 marker first.
        return writeValue(out, object, true, refTable, aliasResolver);
    }

    /**
     * Writes the AMF3 marker followed by the given {@code object} to the given {@code DataOutput}.
     *
     * @return always {@code true}
     */
    public static boolean writeAmf3(final DataOutput out, final Object object, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        // The marker is written here and amf0 is false, so it is not written a second time in
        // writeValue.
        out.write(17); // AMF3 marker
        return writeValue(out, object, false, refTable, aliasResolver);
    }

    /**
     * Writes the given {@code object} to the given {@code DataOutput}; if {@code amf0}
     * is set, the value is prefixed with the AMF3 marker.
     *
     * @return always {@code true}
     */
    public static boolean writeValue(final DataOutput out, final Object object, final boolean amf0, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        // Nested values go through writeTypedValue, not this method, so a value tree gets the
        // marker at most once.
        if (amf0) {
            out.write(17); // AMF3 marker
        }
        return writeTypedValue(out, object, amf0, true, refTable, aliasResolver);
    }

    /**
     * Writes the given {@code object} to the given {@code DataOutput}; the type marker
     * is written only if {@code writeType} is set.
     *
     * @return always {@code true}
     */
    public static boolean writeTypedValue(final DataOutput out, final Object object, final boolean amf0, final boolean writeType, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        // Null is only a type byte with no payload, so nothing at all is written when writeType is
        // off.
        if (object == null) {
            if (writeType) {
                out.write(1); // null
            }
            return true;
        }
        final Class<?> clazz   = object.getClass();
        // A null code sends the object to the instanceof checks below.
        final Integer typeCode = TypeCodes.getTypeCode(clazz);

        if (typeCode == null) {
            // Object[] is tested before Collection and Map, and the last branch takes any object
            // not matched, writing it as a class instance.
            if (object instanceof Object[]) {
                if (writeType) {
                    out.write(9); // array
                }
                writeArray(out, (Object[]) object, amf0, refTable, aliasResolver);
            } else if (object instanceof Collection) {
                if (writeType) {
                    out.write(9); // array
                }
                writeCollection(out, (Collection) object, amf0, refTable, aliasResolver);
            } else if (object instanceof Map) {
                if (writeType) {
                    out.write(9); // array
                }
                writeMap(out, (Map) object, amf0, refTable, aliasResolver);
            } else if (object instanceof Date) {
                if (writeType) {
                    out.write(8); // date
                }
                writeDate(out, (Date) object, refTable);
            } else if (object instanceof Document) {
                if (writeType) {
                    out.write(11); // xml
                }
                final StringWriter markup = new StringWriter();
                try {
                    // The DOM tree is turned into markup text by a default Transformer and then
                    // written like an XmlDocument.
                    TransformerFactory.newInstance().newTransformer().transform(new DOMSource((Document) object), new StreamResult(markup));
                } catch (final TransformerException x) {
                    throw new IOException(x.getMessage());
                }
                writeXml(out, new XmlDocument(markup.toString()), refTable);
            } else {
                if (writeType) {
                    out.write(10); // object
                }
                writeObject(out, object, amf0, refTable, aliasResolver);
            }
        } else {
            switch (typeCode.intValue()) {
            case 1: // boolean
                // For booleans the value is the type byte itself (3 true, 2 false), so it is
                // written even when writeType is off.
                out.write(((Boolean) object).booleanValue() ? 3 : 2);
                break;
            case 2:
            case 3:
            case 4:
            case 5: {
                final Number n = (Number) object;
                // Values beyond 0xfffffff (268,435,455) in size go out as doubles; e.g.
                // 300,000,000 is written as type 5, while 1000 is type 4 with bytes 0x87 0x68.
                if (Math.abs(n.longValue()) > 0xfffffffL) {
                    if (writeType) {
                        out.write(5); // double
                    }
                    writeDouble(out, n);
                    break;
                }
                if (writeType) {
                    out.write(4); // integer
                }
                // Negative values in range also end here and use the four-byte form of writeU29.
                writeU29(out, n.intValue());
                break;
            }
            case 6: // string
                if (writeType) {
                    out.write(6);
                }
                writeString(out, (String) object, refTable);
                break;
            case 7: // double
                if (writeType) {
                    out.write(5);
                }
                writeDouble(out, (Number) object);
                break;
            case 11:
                // Primitive arrays are boxed and written again as object arrays, with the type
                // byte always on.
                writeTypedValue(out, Boxing.box((boolean[]) object), amf0, true, refTable, aliasResolver);
                break;
            case 12: // byte[]
                if (writeType) {
                    out.write(12);
                }
                // byte[] is wrapped so it shares the ByteArray path and reference table.
                writeByteArray(out, new ByteArray((byte[]) object), refTable);
                break;
            case 13:
                writeTypedValue(out, Boxing.box((short[]) object), amf0, true, refTable, aliasResolver);
                break;
            case 14:
                writeTypedValue(out, Boxing.box((int[]) object), amf0, true, refTable, aliasResolver);
                break;
            case 15:
                writeTypedValue(out, Boxing.box((long[]) object), amf0, true, refTable, aliasResolver);
                break;
            case 16:
                writeTypedValue(out, Boxing.box((float[]) object), amf0, true, refTable, aliasResolver);
                break;
            case 17:
                writeTypedValue(out, Boxing.box((double[]) object), amf0, true, refTable, aliasResolver);
                break;
            case 20: // undefined
                if (writeType) {
                    out.write(0);
                }
                break;
            case 21: // ByteArray
                if (writeType) {
                    out.write(12);
                }
                writeByteArray(out, (ByteArray) object, refTable);
                break;
            case 100: // XmlDocument
                if (writeType) {
                    out.write(11);
                }
                writeXml(out, (XmlDocument) object, refTable);
                break;
            case 101: // MixedArray
                if (writeType) {
                    out.write(9);
                }
                writeMixedArray(out, (MixedArray) object, amf0, refTable, aliasResolver);
                break;
            case 200: // ArrayCollection
                if (writeType) {
                    out.write(10);
                }
                writeArrayCollection(out, (ArrayCollection) object, amf0, refTable, aliasResolver);
                break;
            case 201: // ObjectProxy
                if (writeType) {
                    out.write(10);
                }
                writeObjectProxy(out, (ObjectProxy) object, amf0, refTable, aliasResolver);
                break;
            // A type code not listed here writes nothing and still returns true.
            default:
                break;
            }
        }
        return true;
    }

    public static void writeU29(final DataOutput out, final int i) throws IOException {
        // Four bytes: the reader sign-extends bit 28, so -1 goes out as FF FF FF FF and reads back
        // as -1.
        if (i < 0) { // negative values use the four-byte form
            out.write((byte) (0x80 | ((i >> 22) & 0xff)));
            out.write((byte) (0x80 | ((i >> 15) & 0x7f)));
            out.write((byte) (0x80 | ((i >>  8) & 0x7f)));
            out.write((byte) (       (i         & 0xff)));
        } else if (i <= 0x7f) {
            out.write((byte) (i & 0x7f));
        } else if (i <= 0x3fff) {
            // e.g. 300: 0x80|(300>>7) = 0x82, then 300&0x7f = 0x2C.
            out.write((byte) (0x80 | ((i >> 7) & 0x7f)));
            out.write((byte) (i & 0x7f));
        } else if (i <= 0x1fffff) {
            out.write((byte) (0x80 | ((i >> 14) & 0x7f)));
            out.write((byte) (0x80 | ((i >>  7) & 0x7f)));
            out.write((byte) (       (i         & 0x7f)));
        } else {
            // The last byte carries 8 bits rather than 7: 0x200000 gives 80 C0 80 00, which the
            // reader rebuilds as 0x2000 shifted by 8.
            out.write((byte) (0x80 | ((i >> 22) & 0xff)));
            out.write((byte) (0x80 | ((i >> 15) & 0x7f)));
            out.write((byte) (0x80 | ((i >>  8) & 0x7f)));
            out.write((byte) (       (i         & 0xff)));
        }
    }

    public static void writeDouble(final DataOutput out, final Number number) throws IOException {
        out.writeDouble(number.doubleValue());
    }

    public static void writeString(final DataOutput out, final String s, final EncoderContext refTable) throws IOException {
        // The empty string is always written as 0x01 and never stored, so it takes no string
        // index.
        if ("".equals(s)) {
            writeMarker(out);
        } else {
            int i = refTable.indexOf(6, s);
            if (i >= 0) {
                // A string found in table 6 is written as its index with a clear low bit, e.g.
                // index 0 as 0x00.
                writeU29(out, i << 1);
            } else {
                refTable.add(6, s);
                // The header holds the UTF byte length, not the char count: "abc" gives 0x07
                // followed by 3 bytes.
                writeU29(out, (NumberReader.utfLength(s) << 1) | 1);
                NumberReader.writeUtf(out, s);
            }
        }
    }

    public static void writeMarker(final DataOutput out) throws IOException {
        // 0x01 is the U29 header of an empty string, which ends the named part of arrays and maps.
        out.write(0x01);
    }

    public static void writeDate(final DataOutput out, final Date date, final EncoderContext refTable) throws IOException {
        int i = refTable.indexOf(5, date);
        if (i >= 0) {
            writeU29(out, i << 1);
        } else {
            refTable.add(5, date);
            // Header 1 is a new date with no other data; the milliseconds follow as a double.
            writeU29(out, 1);
            out.writeDouble(date.getTime());
        }
    }

    public static void writeMixedArray(final DataOutput out, final MixedArray a, final boolean amf0, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        int i = refTable.indexOf(5, a);
        if (i >= 0) {
            writeU29(out, i << 1);
        } else {
            refTable.add(5, a);
            // The header counts only dense elements; null elements counts as 0.
            writeU29(out, ((a.elements == null ? 0 : a.elements.size()) << 1) | 1);
            if (a.properties != null) {
                for (final Map.Entry keyEntry : (Set<Map.Entry>) a.properties.entrySet()) {
                    final String key   = (String) keyEntry.getKey  ();
                    final Object value =          keyEntry.getValue();
                    writeString(out, key, refTable);
                    writeTypedValue(out, value, amf0, true, refTable, aliasResolver);
                }
            }
            // The empty-string key ends the named pairs; dense values follow it. Each key is cast
            // to String, so another key type throws ClassCastException.
            writeMarker(out);
            if (a.elements != null) {
                for (final Object value : a.elements) {
                    writeTypedValue(out, value, amf0, true, refTable, aliasResolver);
                }
            }
        }
    }

    public static void writeArray(final DataOutput out, final Object[] array, final boolean amf0, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        int i = refTable.indexOf(5, array);
        if (i >= 0) {
            writeU29(out, i << 1);
        } else {
            refTable.add(5, array);
            // Dense count in the header and an immediate empty key, so the reader sees no named
            // part and builds a List.
            writeU29(out, (array.length << 1) | 1);
            writeMarker(out);
            for (final Object obj : array) {
                writeTypedValue(out, obj, amf0, true, refTable, aliasResolver);
            }
        }
    }

    public static void writeCollection(final DataOutput out, final Collection coll, final boolean amf0, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        int i = refTable.indexOf(5, coll);
        if (i >= 0) {
            writeU29(out, i << 1);
        } else {
            refTable.add(5, coll);
            // Same layout as writeArray; elements go in the collection's iteration order.
            writeU29(out, (coll.size() << 1) | 1);
            writeMarker(out);
            for (final Object value : coll) {
                writeTypedValue(out, value, amf0, true, refTable, aliasResolver);
            }
        }
    }

    public static void writeMap(final DataOutput out, final Map map, final boolean amf0, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        int i = refTable.indexOf(5, map);
        if (i >= 0) {
            writeU29(out, i << 1);
        } else {
            refTable.add(5, map);
            // Header 1 means zero dense elements. An empty map is just 01 01, which the reader,
            // seeing an empty first key, returns as an empty List.
            writeU29(out, 1);
            for (final Object keyEntryObject : map.entrySet()) {
                final Map.Entry keyEntry = (Map.Entry) keyEntryObject;
                final String   name      = (String) keyEntry.getKey  ();
                final Object   value     =          keyEntry.getValue();
                writeString(out, name, refTable);
                writeTypedValue(out, value, amf0, true, refTable, aliasResolver);
            }
            // Ends the pairs; no dense part follows.
            writeMarker(out);
        }
    }

    public static void writeXml(final DataOutput out, final XmlDocument doc, final EncoderContext refTable) throws IOException {
        final String s = doc.content;
        if ("".equals(s)) {
            // Empty content is stored in the table even though only 0x01 is written, so it uses up
            // an index.
            refTable.add(5, s);
            writeMarker(out);
        } else {
            // A reference is written when the table already yields an index for this content
            // string.
            final int i = refTable.indexOf(5, s);
            if (i >= 0) {
                writeU29(out, i << 1);
            } else {
                refTable.add(5, s);
                final int len = NumberReader.utfLength(s);
                writeU29(out, (len << 1) | 1);
                NumberReader.writeUtf(out, s);
            }
        }
    }

    public static void writeByteArray(final DataOutput out, final ByteArray array, final EncoderContext refTable) throws IOException {
        final int i = refTable.indexOf(5, array);
        if (i >= 0) {
            writeU29(out, i << 1);
        } else {
            refTable.add(5, array);
            // Only length bytes from offset on are written, not the whole backing array.
            final int len = array.length;
            writeU29(out, (len << 1) | 1);
            out.write(array.data, array.offset, len);
        }
    }

    public static void writeObject(final DataOutput out, final Object object, final boolean amf0, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        int i = refTable.indexOf(5, object);
        if (i >= 0) {
            writeU29(out, i << 1);
        } else {
            refTable.add(5, object);
            if (object instanceof Externalizable) {
                // Header 0x07: inline object, inline traits, externalizable, no sealed names.
                writeU29(out, (1 << 2) | (1 << 1) | 1); // Externalizable
                // Requires a resolver; the class name is written next and the object writes its
                // own data after it.
                final String className = aliasResolver.getClassName((Externalizable) object);   // get class name
                refTable.add(7, new Traits(className));                                          // store class name
                writeString(out, className, refTable);                                            // class name
                ((Externalizable) object).writeExternal(new Amf3Writer((OutputStream) out, refTable, aliasResolver));
            } else {                                                                              // write members normally
                // A Traits is written as itself; other objects get their traits from the resolver.
                final Traits traits = (object instanceof Traits) ? (Traits) object : aliasResolver.getTraits(object);
                Traits tt = traits;
                i = refTable.indexOf(7, tt);
                if (i < 0) { // traits not yet written
                    // Bits 0 and 1 set, 2 and 3 clear, member count from bit 4: two members give
                    // 0x23, which readObject takes as two sealed names, not dynamic.
                    writeU29(out, (traits.members.size() << 4) | 3);
                    refTable.add(7, tt);
                    writeString(out, tt.className, refTable);
                    for (final String name : (Set<String>) tt.members.keySet()) {
                        writeString(out, name, refTable);
                    }
                } else { // traits reference
                    tt = (Traits) refTable.get(7, i);
                    // A traits reference: index 0 gives header 0x01.
                    writeU29(out, (i << 2) | 1);
                }
                // Names come from the stored traits and values from this object's members; a name
                // it lacks is written as null.
                for (final String name : (Set<String>) tt.members.keySet()) {
                    writeTypedValue(out, traits.members.get(name), amf0, true, refTable, aliasResolver); // value type code + value data
                }
            }
        }
    }

    public static void writeArrayCollection(final DataOutput out, final ArrayCollection arrayCollection, final boolean amf0, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        int i = refTable.indexOf(5, arrayCollection);
        if (i >= 0) {
            writeU29(out, i << 1);
        } else {
            refTable.add(5, arrayCollection);
            // Header 15 sets the externalizable bit, so readObject takes its externalizable path
            // and finds this class name.
            writeU29(out, 15);
            writeString(out, "flex.messaging.io.ArrayCollection", refTable);
            // The list is written as one full value with its own type byte, which readObject reads
            // back with readValue.
            writeTypedValue(out, arrayCollection.list, amf0, true, refTable, aliasResolver);
        }
    }

    public static void writeObjectProxy(final DataOutput out, final ObjectProxy objectProxy, final boolean amf0, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        int i = refTable.indexOf(5, objectProxy);
        if (i >= 0) {
            writeU29(out, i << 1);
        } else {
            refTable.add(5, objectProxy);
            writeU29(out, 15);
            writeString(out, ObjectProxy.OBJECT_PROXY_NAME, refTable);
            // The properties Map goes out as an array of named pairs, which readObject casts back
            // to a Map.
            writeTypedValue(out, objectProxy.properties, amf0, true, refTable, aliasResolver);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    private AmfWriter() {
    }

}

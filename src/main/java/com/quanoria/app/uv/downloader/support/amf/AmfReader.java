/*
 * Decodes AMF3-encoded values from an InputStream into Java objects. readValue reads a type byte,
 * skipping one leading 17 marker, and readTypedValue hands off to a reader for that type; arrays,
 * mixed arrays and objects call back into readValue for their members. All methods share one
 * EncoderContext: table 2 holds strings, table 3 holds class traits, and table 1 holds dates, XML,
 * byte arrays, arrays and objects. A header with a clear low bit is an index into one of these
 * tables. Containers are added to table 1 before their contents are read, so indexes follow the
 * order in which values begin in the stream and a nested value can refer back to its container.
 */
package com.quanoria.app.uv.downloader.support.amf;

import com.quanoria.app.uv.downloader.support.model.EncoderContext;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;
import com.quanoria.app.uv.downloader.support.model.Traits;
import com.quanoria.app.uv.downloader.support.model.UnknownType;
import com.quanoria.app.uv.downloader.support.model.Undefined;
import com.quanoria.app.uv.downloader.support.model.XmlDocument;
import com.quanoria.app.uv.downloader.support.io.ByteArray;
import com.quanoria.app.uv.downloader.support.io.NumberReader;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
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

public final class AmfReader
{
    /**
     * Key added to a traits member map to flag dynamic traits; readSealedObject skips it when
     * reading sealed values and, if it is present, then reads name/value pairs.
     */
    private static final String DYNAMIC_MARKER = "__dynamic__";

    /**
     * Sole key of the traits that readObject stores for externalizable classes, so a later traits
     * reference to such a class is sent back to the externalizable branch instead of
     * readSealedObject.
     */
    private static final String EXTERNALIZABLE_MARKER = "__externalizable__";

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Reads value from the given {@code InputStream}.
     */
    public static Object readValue(final InputStream is, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        // At end of stream read returns -1, which matches no case in readTypedValue and comes back
        // as UnknownType(-1).
        int type = is.read();
        // Only one marker is skipped; a second 17 would reach readTypedValue and become an
        // UnknownType.
        if (type == 17) { // AMF3 marker, the type follows
            type = is.read();
        }
        return readTypedValue(is, type, refTable, aliasResolver);
    }

    /**
     * Reads value of the given type from the given {@code InputStream}.
     */
    public static Object readTypedValue(final InputStream is, final int type, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        final Object value;
        switch (type) {
        case 0: // undefined
            value = Undefined.INSTANCE;
            break;
        case 1: // null
            value = null;
            break;
        case 2:
            value = Boolean.FALSE;
            break;
        case 3:
            value = Boolean.TRUE;
            break;
        case 4: // integer
            // The result can be negative, because readU29 sign-extends its four-byte form.
            value = readU29(is);
            break;
        case 5: // double
            value = readDouble(is);
            break;
        case 6: // string
            value = readString(is, refTable);
            break;
        case 8: // date
            value = readDate(is, refTable);
            break;
        case 9: // array
            value = readArray(is, refTable, aliasResolver);
            break;
        case 10: // object
            value = readObject(is, refTable, aliasResolver);
            break;
        // Codes 7 and 11 take the same path, so both come back as XmlDocument.
        case 7:  // xml document
        case 11: // xml
            value = readXml(is, refTable);
            break;
        case 12: // byte array
            value = readByteArray(is, refTable);
            break;
        default:
            // No further bytes are read for an unknown code.
            value = new UnknownType(type);
        }
        return value;
    }

    /**
     * Reads number from the given {@code InputStream}.
     */
    public static Number readDouble(final InputStream is) throws IOException {
        final double d = Double.longBitsToDouble(NumberReader.readLong(is));
        // Whole numbers come back as Long and others as Double: 3.0 gives 3L, 2.5 gives 2.5; NaN
        // never equals its rounded value, so it stays a Double.
        if (d == Math.round(d)) {
            return (long) d;
        }
        return d;
    }

    /**
     * Reads an unsigned 29 bit integer from the given {@code InputStream}.
     */
    public static Integer readU29(final InputStream is) throws IOException {
        // i counts continuation bytes already used, so at most four bytes are read in all.
        int i = 0;
        int b = is.read();
        if (b < 0) {
            throw new EOFException();
        }
        int v = 0;
        // Each of the first three bytes adds its low 7 bits while its high bit is set; e.g. 0x82
        // 0x2C gives v=2 in the loop, then (2<<7)|0x2C = 300 below.
        while ((b & 0x80) != 0 && i < 3) {
            v = (v << 7) | (b & 0x7f);
            b = is.read();
            if (b < 0) {
                throw new EOFException();
            }
            i++;
        }
        if (i < 3) {
            v = (v << 7) | b; // add last 7 bits
        } else {
            // After three continuation bytes v holds 21 bits, and the fourth byte adds all 8 of
            // its bits, giving 29.
            v = (v << 8) | b; // combine 4th byte
            // Bit 28 is the sign bit of the 29-bit value: FF FF FF FF gives 0x1FFFFFFF, and the OR
            // makes it -1.
            v = ((v & 0x10000000) != 0) ? (v | 0xe0000000) : v;
        }
        return v;
    }

    /**
     * Reads a string from the given {@code InputStream}.
     */
    public static String readString(final InputStream is, final EncoderContext refTable) throws IOException {
        String string;
        int info = readU29(is);
        // Header 0x01 means an empty string, which is not added to the table and so takes no
        // reference index.
        if (info == 0x01) {
            string = "";
        } else {
            int i = info & 1;
            info >>= 1;
            if (i == 0) {
                // Clear low bit: the rest is an index into string table 2, e.g. header 0x04 gives
                // entry 2.
                string = (String) refTable.get(2, info);
            } else {
                // Set low bit: the rest is a length, e.g. header 0x0B gives 5 bytes of UTF text,
                // and the new string takes the next string index.
                string = NumberReader.readUtf(is, info);
                refTable.add(2, string);
            }
        }
        return string;
    }

    /**
     * Reads XML document from the given {@code InputStream}.
     */
    public static XmlDocument readXml(final InputStream is, final EncoderContext refTable) throws IOException {
        XmlDocument doc;
        int info = readU29(is);
        // An empty document, unlike an empty string, still takes a slot in table 1, so later
        // table-1 indexes count it.
        if (info == 1) {
            doc = new XmlDocument("");
            refTable.add(1, doc);
        } else {
            int i = info & 1;
            info >>= 1;
            if (i == 0) {
                doc = (XmlDocument) refTable.get(1, info);
            } else {
                doc = new XmlDocument(NumberReader.readUtf(is, info));
                refTable.add(1, doc);
            }
        }
        return doc;
    }

    /**
     * Reads date from the given {@code InputStream}.
     */
    public static Date readDate(final InputStream is, final EncoderContext refTable) throws IOException {
        Date date;
        final int info = readU29(is);
        final int lsb  = info & 1;
        if (lsb == 0) {
            // Inline dates carry no other header data; only the low bit is checked.
            date = (Date) refTable.get(1, info >> 1);
        } else {
            // the time is stored as a double of milliseconds
            final long time = (long) Double.longBitsToDouble(NumberReader.readLong(is));
            // The cast to long above drops any fraction of a millisecond.
            date = new Date(time);
            refTable.add(1, date);
        }
        return date;
    }

    /**
     * Reads array from the given {@code InputStream}: a dense list if there are no named
     * members, a map if there are no dense elements, and a {@link MixedArray} otherwise.
     */
    public static Object readArray(final InputStream is, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        Object array;
        final int info = readU29(is);
        int lsb = info & 1;
        if (lsb == 0) {
            // reference
            array = refTable.get(1, info >> 1);
        } else {
            // read
            int k = info >> 1;    // the number of dense objects
            // The first key of the named part; an empty key means the array has no named members.
            final String key = readString(is, refTable);
            if ("".equals(key)) { // simple array found
                // k comes from the stream, so capacity is capped rather than preallocated in full
                // (see initialCapacity).
                final List coll = new ArrayList(initialCapacity(k));
                // The list is registered before its elements are read, so an element that refers
                // back to this array gets this same list.
                refTable.add(1, coll); readDenseArray(coll, k, is, refTable, aliasResolver);
                array = coll;
            } else {              // mixed array found
                // With no dense elements and at least one name, the result is a plain
                // LinkedHashMap in stream order.
                if (k == 0) {     // named members only
                    final Map map = new LinkedHashMap();
                    refTable.add(1, map); readObjectMembers(map, key, is, refTable, aliasResolver);
                    array = map;
                } else {          // both
                    // The named part comes before the dense part in the stream, so properties are
                    // filled first and then elements.
                    array = new MixedArray(new LinkedHashMap(), new ArrayList(initialCapacity(k))) ;
                    refTable.add(1, array); readObjectMembers(((MixedArray) array).properties, key, is, refTable, aliasResolver);
                    readDenseArray(((MixedArray) array).elements, k, is, refTable, aliasResolver);
                }
            }
        }
        return array;
    }

    public static Map readObjectMembers(final Map map, String key, final InputStream is, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        // A do-while because the caller has already read the first key and found it non-empty;
        // each pass stores one value and then reads the next key, ending at an empty key.
        do {
            final Object value = readValue(is, refTable, aliasResolver);
            // A repeated key replaces the earlier value, so the map keeps only the last one.
            map.put(key, value);
            key = readString(is, refTable);
        } while (!"".equals(key));
        return map;
    }

    public static List readDenseArray(final List list, final int k, final InputStream is, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        // A zero or negative k reads nothing and leaves the list as given.
        for (int i = 0; i < k; i++) {
            final Object value = readValue(is, refTable, aliasResolver);
            list.add(value);
        }
        return list;
    }

    /**
     * Reads byte array from the given {@code InputStream}.
     */
    public static ByteArray readByteArray(final InputStream is, final EncoderContext refTable) throws IOException {
        ByteArray array;
        final int info = readU29(is);
        final int i = info & 1;
        if (i == 0) { // reference
            array = (ByteArray) refTable.get(1, info >> 1);
        } else {
            final int length = info >> 1;
            // A four-byte header can sign-extend to a negative value, which would give a negative
            // length here.
            if (length < 0) {
                throw new IOException("Invalid byte array length: " + length);
            }
            // Reading in chunks of at most 8192 bytes lets the buffer grow only with bytes that
            // actually arrive; e.g. length 20000 takes at least three reads.
            final byte[] chunk = new byte[Math.min(length, 8192)];
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
            int remaining = length;
            while (remaining > 0) {
                // read may return fewer bytes than asked, so the loop goes on until remaining
                // reaches 0; -1 means the stream ended early.
                final int n = is.read(chunk, 0, Math.min(remaining, chunk.length));
                if (n < 0) {
                    throw new EOFException();
                }
                buffer.write(chunk, 0, n);
                remaining -= n;
            }
            array = new ByteArray(buffer.toByteArray());
            refTable.add(1, array);
        }
        return array;
    }

    /**
     * Reads object from the given {@code InputStream}.
     */
    public static Object readObject(final InputStream is, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        Object object;

        final int info = readU29(is);
        final int lsb  = info & 1;

        // Clear bit 0: the rest is a table-1 index of an object already read.
        if (lsb == 0) {
            object = refTable.get(1, info >> 1);
        } else {
            Traits t = null;

            {
                // The header is taken apart one bit at a time from the low end: bit 0 inline
                // object, bit 1 inline traits, bit 2 externalizable, bit 3 dynamic, the rest the
                // sealed member count.
                final int infoD = info >> 1;
                {
                    final int lsbD = infoD & 1;
                    if (lsbD == 0) {
                        // Clear bit 1: the rest is an index into traits table 3, e.g. header 0x01
                        // gives traits entry 0.
                        t = (Traits) refTable.get(3, infoD >> 1);
                    }
                    // Traits found by reference and not tagged externalizable are read directly
                    // with their stored member names.
                    if (t != null && !t.members.containsKey(EXTERNALIZABLE_MARKER)) {
                        // traits reference
                        object = readSealedObject(is, t, refTable, aliasResolver);

                    } else {                              // inline traits, or a reference to externalizable ones
                        {
                            final int infoDD = infoD >> 1;
                            final int lsbDD  = infoDD & 1;
                            // Inline, not externalizable traits; e.g. header 0x23: infoD 17,
                            // infoDD 8, infoDDD 4, not dynamic, two sealed names.
                            if (t == null && lsbDD == 0) { // sealed members follow
                                final int     infoDDD     = infoDD >> 1;
                                // Header 0x0B gives infoDDD 1: dynamic with no sealed names, an
                                // anonymous object of name/value pairs.
                                final boolean dynamic     = ((infoDDD & 1) != 0);
                                final int     sealedCount = infoDDD >> 1;
                                {
                                    final String className = readString(is, refTable);
                                    final Map memberMap = new LinkedHashMap();
                                    for (int j = 0; j < sealedCount; j++) {
                                        // Only names matter here; the LinkedHashMap keeps them in
                                        // stream order, which is the order their values follow.
                                        memberMap.put(readString(is, refTable), "<>");
                                    }
                                    if (dynamic) {
                                        memberMap.put(DYNAMIC_MARKER, "<>");
                                    }
                                    final Traits members = new Traits(className, memberMap);
                                    // The traits take the next slot in table 3 before the values
                                    // are read, so later objects can refer to them by index.
                                    refTable.add(3, members);
                                    object = readSealedObject(is, members, refTable, aliasResolver);
                                }
                            } else {                      // externalizable
                                // With a traits reference the class name is known; with inline
                                // traits it follows in the stream, e.g. header 0x07 gives this
                                // path.
                                final String className = (t != null) ? t.className : readString(is, refTable);
                                if (t == null) {
                                    // Stored with the externalizable marker so a later traits
                                    // reference to this class comes back to this branch.
                                    refTable.add(3, new Traits(className, Collections.singletonMap(EXTERNALIZABLE_MARKER, "<>")));
                                }
                                if ("flex.messaging.io.ArrayCollection".equals(className)) {
                                    final ArrayCollection array = new ArrayCollection();
                                    // Registered before its contents so a nested reference to this
                                    // collection resolves to it.
                                    refTable.add(1, array);
                                    // The contents are one full value with its own type byte; if
                                    // it is not a Collection the cast throws ClassCastException.
                                    final Collection list = (Collection) readValue(is, refTable, aliasResolver);
                                    array.list.addAll(list);
                                    object = array;
                                } else if (ObjectProxy.OBJECT_PROXY_NAME.equals(className)) {
                                    final ObjectProxy objectProxy = new ObjectProxy();
                                    refTable.add(1, objectProxy);
                                    // As with the collection above, but the contents must be a
                                    // Map.
                                    final Map props = (Map) readValue(is, refTable, aliasResolver);
                                    objectProxy.properties.putAll(props);
                                    object = objectProxy;
                                } else {
                                    // class created by the alias resolver
                                    final Externalizable externalizable = aliasResolver.newExternalizable(className);
                                    // When the resolver returns null, no table entry is made, no
                                    // further bytes are read and null is returned.
                                    if (externalizable != null) {
                                        refTable.add(1, externalizable);
                                        try {
                                            // The AmfInput wraps the same stream and tables, so
                                            // readObject calls inside readExternal share the
                                            // references of the outer read.
                                            externalizable.readExternal(new AmfInput(is, refTable, aliasResolver));
                                        } catch (final ClassNotFoundException x) {
                                            // Only the message of the ClassNotFoundException is
                                            // kept in the IOException.
                                            throw new IOException(x.getMessage());
                                        }
                                    }
                                    object = externalizable;
                                }
                            }
                        }
                    }
                }
            }
        }

        return object;
    }

    public static Object readSealedObject(final InputStream is, final Traits classTraits, final EncoderContext refTable, final ObjectCreator aliasResolver) throws IOException {
        Object object;
        // A placeholder that holds the object's table-1 slot while its members are read; the final
        // object replaces it below.
        Traits traits = new Traits(classTraits.className);
        // Taking the slot first keeps index order equal to stream order, since member values can
        // add entries of their own.
        final int refNumber = refTable.add(1, traits);

        // read members
        final boolean dynamic = classTraits.members.containsKey(DYNAMIC_MARKER);
        final Map memberMap = new LinkedHashMap();
        // Sealed values follow in the order of the traits' member names, skipping the dynamic
        // marker.
        for (final String memberKey : (Set<String>) classTraits.members.keySet()) {
            if (DYNAMIC_MARKER.equals(memberKey)) {
                continue;
            }
            memberMap.put(memberKey, readValue(is, refTable, aliasResolver));
        }
        if (dynamic) {
            // Dynamic members are name/value pairs ending at an empty name.
            for (String s = ""; !"".equals(s = readString(is, refTable));) {
                memberMap.put(s, readValue(is, refTable, aliasResolver));
            }
        }
        // An empty class name gives a plain Map, which replaces the placeholder in table 1.
        if (traits.className.length() == 0) {            // anonymous
            refTable.set(1, refNumber, memberMap);
            object = memberMap;
        } else {
            traits.members = memberMap;
            // Without a resolver the result is a Traits holding the class name and member values;
            // otherwise the resolver builds the object from them.
            object   = (aliasResolver == null)
                     ? traits
                     : aliasResolver.newObject(traits);
            refTable.set(1, refNumber, object);
        }

        return object;
    }

    ///////////////////////////////////////////////////////////////////////////

    private static int initialCapacity(final int count) {
        // Caps the starting capacity of lists sized from stream data: count 5 gives 13, 1,000,000
        // gives 1032, a negative count gives 8.
        return Math.max(0, Math.min(count, 1024)) + 8;
    }

    private AmfReader() {
    }

}

package com.quanoria.app.uv.downloader.support.serialization;

import com.quanoria.app.uv.downloader.support.amf.Amf3Reader;
import com.quanoria.app.uv.downloader.support.io.NumberReader;
import com.quanoria.app.uv.downloader.support.model.EncoderContext;
import com.quanoria.app.uv.downloader.support.model.ObjectCreator;
import com.quanoria.app.uv.downloader.support.model.Traits;
import com.quanoria.app.uv.downloader.support.model.Undefined;
import com.quanoria.app.uv.downloader.support.model.UnknownType;
import com.quanoria.app.uv.downloader.support.model.XmlDocument;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static AMF0 decoders. Objects, ECMA arrays, strict arrays and typed objects are registered in
 * table 0 before their members are read, so a reference (0x07) can point at any of them.
 */
public final class ValueReader {

    /**
     * Reads one value; the stream is read byte by byte, with no buffering, so its available()
     * stays exact.
     */
    public static Object readValue(final InputStream is, final EncoderContext ctx, final ObjectCreator cr) throws IOException {
        return readValue(is instanceof DataInput ? (DataInput) is : new DataInputStream(is), ctx, cr);
    }

    /**
     * Reads the type marker and the value. A whole number in int range comes back as Integer,
     * any other number as Double; objects and ECMA arrays come back as Map, strict arrays as List,
     * typed objects as Traits unless the creator builds them, and 0x11 reads one AMF3 value.
     */
    public static Object readValue(final DataInput di, final EncoderContext ctx, final ObjectCreator cr) throws IOException {
        final int type = di.readUnsignedByte();
        switch (type) {
        case 0x00: {
            final double d = di.readDouble();
            return (d == (int) d) ? (Object) Integer.valueOf((int) d) : (Object) Double.valueOf(d);
        }
        case 0x01:
            return Boolean.valueOf(di.readBoolean());
        case 0x02:
            return readString(di);
        case 0x03: {
            final Map map = new LinkedHashMap();
            ctx.add(0, map);
            return readMembers(di, map, ctx, cr);
        }
        case 0x05:
            return null;
        case 0x06:
            return Undefined.INSTANCE;
        case 0x07:
            return ctx.get(0, di.readUnsignedShort());
        case 0x08: {
            di.readInt(); // the count; the members end at the end marker
            final Map map = new LinkedHashMap();
            ctx.add(0, map);
            return readMembers(di, map, ctx, cr);
        }
        case 0x0a: {
            final int count = di.readInt();
            final List list = new ArrayList(Math.max(0, Math.min(count, 1024)));
            ctx.add(0, list);
            for (int i = 0; i < count; i++) {
                list.add(readValue(di, ctx, cr));
            }
            return list;
        }
        case 0x0b: {
            final double time = di.readDouble();
            di.readShort(); // time zone, unused
            return new Date((long) time);
        }
        case 0x0c:
            return NumberReader.readUtf8(di, di.readInt());
        case 0x0f:
            return new XmlDocument(NumberReader.readUtf8(di, di.readInt()));
        case 0x10: {
            final Traits traits = new Traits(readString(di));
            final int index = ctx.add(0, traits);
            readMembers(di, traits.members, ctx, cr);
            final Object object = (cr == null) ? traits : cr.newObject(traits);
            ctx.set(0, index, object);
            return object;
        }
        case 0x11:
            return Amf3Reader.readObject(di, ctx, cr);
        default:
            return new UnknownType(type);
        }
    }

    /**
     * Reads a 2-byte length and that many bytes of UTF-8, with no type marker.
     */
    public static String readString(final InputStream is) throws IOException {
        return readString(is instanceof DataInput ? (DataInput) is : new DataInputStream(is));
    }

    public static String readString(final DataInput di) throws IOException {
        return NumberReader.readUtf8(di, di.readUnsignedShort());
    }

    // name and value pairs up to the empty name and the object end marker
    private static Map readMembers(final DataInput di, final Map map, final EncoderContext ctx, final ObjectCreator cr) throws IOException {
        for (String name = readString(di); name.length() > 0; name = readString(di)) {
            map.put(name, readValue(di, ctx, cr));
        }
        di.readByte(); // 0x09
        return map;
    }

    private ValueReader() {
    }
}

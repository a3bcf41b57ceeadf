/*
 * Loosely converts decoded message values: scalars are read out of arrays that may wrap them, and
 * values are coerced to maps or arrays so that callers can treat any payload the same way.
 */
package com.quanoria.app.uv.downloader.support.codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.quanoria.app.uv.downloader.support.message.MethodCall;

public final class ValueConverter {

    public static final Object[] EMPTY = {};

    public static final Boolean asBoolean(final Object obj) {
        if (obj instanceof Boolean) return (Boolean)obj;
        if (obj instanceof Object[]) {
            final Object[] arr = (Object[])obj;
            // Only the first element is checked, recursively, so {{true}} gives true, while an
            // empty array or any other type gives null; asInteger and asString follow the same
            // rule.
            return arr.length > 0 ? asBoolean(arr[0]) : null;
        }
        return null;
    }

    public static final Integer asInteger(final Object obj) {
        if (obj instanceof Integer) return (Integer)obj;
        if (obj instanceof Object[]) {
            final Object[] arr = (Object[])obj;
            return arr.length > 0 ? asInteger(arr[0]) : null;
        }
        return null;
    }

    public static final String asString(final Object obj) {
        if (obj instanceof String) return (String)obj;
        if (obj instanceof Object[]) {
            final Object[] arr = (Object[])obj;
            return arr.length > 0 ? asString(arr[0]) : null;
        }
        return null;
    }

    public static final Map toMap(final Object o) {
        if (o instanceof Map) return (Map)o;
        Map l = new HashMap(4);
        // A non-map value, null included, is wrapped under the key "result".
        l.put("result", o);
        return l;
    }

    public static final Object[] toArray(final Object o) {
        if (o == null) return EMPTY;
        // An array is returned as the same instance, not a copy.
        if (o instanceof Object[]) return (Object[])o;
        return new Object[] { o };
    }

    public static final Object[] concat(final Object a, final Object b) {
        if (a == null) return toArray(b);
        if (b == null) return toArray(a);
        // With both values present, each is flattened one level into a new array, e.g. concat(1,
        // {2, 3}) gives {1, 2, 3}; if either is null, toArray of the other is returned, so two
        // nulls give EMPTY.
        ArrayList l = new ArrayList(16);
        if (a instanceof Object[]) for (Object i : (Object[])a) {
            l.add(i);
        } else {
            l.add(a);
        }
        if (b instanceof Object[]) for (Object i : (Object[])b) {
            l.add(i);
        } else {
            l.add(b);
        }
        return l.toArray();
    }

    /**
     * The target is used only when arguments is null.
     */
    public static final Map payloadMap(final MethodCall m) {
        return toMap(m.arguments == null ? m.target : m.arguments);
    }

    private ValueConverter() {
    }

}

/*
 * Copies each kind of primitive array, element by element, into a new Object array of wrapper
 * values, and compares two maps key by key with deep equality for their values. The methods keep
 * no shared state, and the private constructor keeps the class from being instantiated.
 */
package com.quanoria.app.uv.downloader.support.model;

import java.util.Map;
import java.util.Objects;

/**
 * Wraps primitive arrays into arrays of objects, and compares maps.
 */
public final class Boxing {

    public static Object[] box(final boolean[] a) {
        // The result has the same length as the input, so an empty array gives an empty Object
        // array, and a null array throws NullPointerException at a.length.
        final Object[] r = new Object[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = Boolean.valueOf(a[i]);
        }
        return r;
    }

    public static Object[] box(final short[] a) {
        final Object[] r = new Object[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = Short.valueOf(a[i]);
        }
        return r;
    }

    public static Object[] box(final int[] a) {
        final Object[] r = new Object[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = Integer.valueOf(a[i]);
        }
        return r;
    }

    public static Object[] box(final long[] a) {
        final Object[] r = new Object[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = Long.valueOf(a[i]);
        }
        return r;
    }

    public static Object[] box(final float[] a) {
        final Object[] r = new Object[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = Float.valueOf(a[i]);
        }
        return r;
    }

    public static Object[] box(final double[] a) {
        final Object[] r = new Object[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = Double.valueOf(a[i]);
        }
        return r;
    }

    /**
     * True when both are null, or both hold the same keys with equal values; array values are
     * compared by their elements.
     */
    public static boolean mapsEqual(final Map a, final Map b) {
        // The same reference, including both being null, counts as equal without any further
        // check.
        if (a == b) {
            return true;
        }
        // Because the sizes match, finding every key of a in b with an equal value shows that b
        // has no extra keys, so checking in one direction is enough.
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (final Object key : a.keySet()) {
            // containsKey is checked on its own because get returns null both for a missing key
            // and for a key mapped to null. deepEquals treats two int arrays holding 1 and 2 as
            // equal, where equals would not.
            if (!b.containsKey(key) || !Objects.deepEquals(a.get(key), b.get(key))) {
                return false;
            }
        }
        return true;
    }

    private Boxing() {
    }
}

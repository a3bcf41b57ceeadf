/*
 * Maps exact classes to integer type codes through a static HashMap that is filled once, when the
 * class loads. getTypeCode looks up the Class object itself, so an interface or a superclass entry
 * never supplies a code for another class.
 */
package com.quanoria.app.uv.downloader.support.model;

import com.quanoria.app.uv.downloader.support.amf.ArrayCollection;
import com.quanoria.app.uv.downloader.support.amf.MixedArray;
import com.quanoria.app.uv.downloader.support.amf.ObjectProxy;
import com.quanoria.app.uv.downloader.support.io.ByteArray;

import java.util.HashMap;
import java.util.Map;

/**
 * The type codes the AMF3 writer switches on, by exact class.
 */
public final class TypeCodes {

    /**
     * Only the static block writes to this map, so after class initialization every caller reads
     * the same fixed contents.
     */
    private static final Map<Class<?>, Integer> CODES = new HashMap<Class<?>, Integer>();

    static {
        CODES.put(Boolean.class, 1);
        CODES.put(Byte.class, 2);
        CODES.put(Short.class, 3);
        CODES.put(Integer.class, 4);
        CODES.put(Long.class, 5);
        CODES.put(String.class, 6);
        CODES.put(Double.class, 7);
        // Float shares code 7 with Double, so the writer handles both as one numeric kind.
        CODES.put(Float.class, 7);
        // Primitive array classes get their own codes, 11 through 17, apart from their element
        // wrappers. Object arrays such as Integer arrays have no entry and get null.
        CODES.put(boolean[].class, 11);
        CODES.put(byte[].class, 12);
        CODES.put(short[].class, 13);
        CODES.put(int[].class, 14);
        CODES.put(long[].class, 15);
        CODES.put(float[].class, 16);
        CODES.put(double[].class, 17);
        CODES.put(Undefined.class, 20);
        CODES.put(ByteArray.class, 21);
        CODES.put(XmlDocument.class, 100);
        CODES.put(MixedArray.class, 101);
        CODES.put(ArrayCollection.class, 200);
        CODES.put(ObjectProxy.class, 201);
    }

    /**
     * Returns the code of the class, or null when the class has none; subclasses have none.
     */
    public static Integer getTypeCode(final Class<?> clazz) {
        return CODES.get(clazz);
    }

    private TypeCodes() {
    }
}

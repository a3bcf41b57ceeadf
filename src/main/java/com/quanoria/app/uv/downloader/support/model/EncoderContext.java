package com.quanoria.app.uv.downloader.support.model;

/**
 * The AMF reference tables of one message, by table number: 0 holds the AMF0 values read, 1, 2
 * and 3 the AMF3 objects, strings and traits read; 4 holds the AMF0 values written, 5, 6 and 7 the
 * AMF3 objects, strings and traits written.
 */
public interface EncoderContext {

    /**
     * Returns the index of the value in the table, or -1 if it is not there.
     */
    int indexOf(int table, Object value);

    /**
     * Appends the value to the table and returns its index.
     */
    int add(int table, Object value);

    Object get(int table, int index);

    /**
     * Replaces the entry at the index, e.g. a placeholder registered before the members were read.
     */
    void set(int table, int index, Object value);

    /**
     * Starts the table afresh, as references never reach past one message.
     */
    void clear(int table);

    default int addReference(final int table, final Object value) {
        return add(table, value);
    }

    default Object getReference(final int table, final int index) {
        return get(table, index);
    }

    default void replaceReference(final int table, final int index, final Object value) {
        set(table, index, value);
    }
}

package com.quanoria.app.uv.downloader.support.serialization;

import com.quanoria.app.uv.downloader.support.model.EncoderContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The eight reference tables of a connection. Strings (tables 2 and 6) are found by value, every
 * other entry by identity, so equal but distinct objects are written twice.
 */
public final class AmfEncoder implements EncoderContext {

    private final List[] tables = new List[8];

    /** true when the connection encodes AMF3 */
    private final boolean amf3;

    public AmfEncoder() {
        this(false);
    }

    public AmfEncoder(final boolean amf3) {
        this.amf3 = amf3;
        for (int i = 0; i < this.tables.length; i++) {
            this.tables[i] = new ArrayList();
        }
    }

    public int indexOf(final int table, final Object value) {
        final List list = this.tables[table];
        if (table == 2 || table == 6) {
            return list.indexOf(value);
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == value) {
                return i;
            }
        }
        return -1;
    }

    public int add(final int table, final Object value) {
        this.tables[table].add(value);
        return this.tables[table].size() - 1;
    }

    public Object get(final int table, final int index) {
        return this.tables[table].get(index);
    }

    public void set(final int table, final int index, final Object value) {
        this.tables[table].set(index, value);
    }

    public void clear(final int table) {
        this.tables[table].clear();
    }
}

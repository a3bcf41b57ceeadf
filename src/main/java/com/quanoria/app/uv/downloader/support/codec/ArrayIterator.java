/*
 * Iterates an EventList from index 0 up to its count, so array slots at or beyond count are never
 * returned.
 */
package com.quanoria.app.uv.downloader.support.codec;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the events of an event list.
 */
final class ArrayIterator implements Iterator {

    private final EventList list;

    private int index = 0;

    ArrayIterator(final EventList list) {
        this.list = list;
    }

    public boolean hasNext() {
        // Reads list.count on every call, so it sees events added while iterating.
        return this.index < this.list.count;
    }

    public Object next() {
        // Past the end it throws NoSuchElementException, as Iterator requires.
        if (this.index >= this.list.count) {
            throw new NoSuchElementException();
        }
        return this.list.events[this.index++];
    }
}

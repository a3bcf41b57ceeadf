package com.quanoria.app.uv.downloader.support.codec;

import com.quanoria.app.uv.downloader.support.chunk.EncodedChunk;
import java.util.AbstractList;
import java.util.Iterator;

/**
 * List of events.
 */
public final class EventList extends AbstractList {

    EncodedChunk[]   events;

    int             count;

    /**
     * Constructs list with an initial capacity of sixteen.
     */
    public EventList() {
        this(16);
    }

    /**
     * Constructs list with the specified initial capacity.
     */
    public EventList(final int initialCapacity) {
        this.events = new EncodedChunk[initialCapacity];
        this.count  = 0;
    }

    /**
     * Appends the specified event to the end of this list.
     * @param event event to be appended to this list.
     * @return <code>true</code> (as specified by {@link java.util.Collection#add}).
     */
    public boolean addEvent(final EncodedChunk event) {
        if (this.count >= this.events.length) {
            final EncodedChunk[]   array   = new EncodedChunk[2 * this.events.length];

            System.arraycopy(this.events, 0, array, 0, this.events.length);
            this.events = array;
        }
        this.events[this.count++] = event;
        return true;
    }

    /**
     * Removes all of the elements from this list. The list will be empty after
     * this call returns.
     */
    @Override
    public void clear() {
        this.count = 0;
    }

    /**
     * Returns the element at the specified position in this list.
     * @param index index of element to return.
     * @return the element at the specified position in this list.
     */
    @Override
    public EncodedChunk get(final int index) {
        return this.events[index];
    }

    /**
     * Returns an iterator over the elements in this list in proper sequence.
     * @return an iterator over the elements in this list in proper sequence.
     */
    @Override
    public Iterator iterator() {
        return new ArrayIterator(this);
    }

    /**
     * Returns the number of elements in this list.
     * @return the number of elements in this list.
     */
    @Override
    public int size() {
        return this.count;
    }

    /**
     * Appends the specified event to the end of this list.
     * @param object event to be appended to this list.
     * @return <code>true</code> (as specified by {@link java.util.Collection#add}).
     */
    @Override
    public boolean add(final Object object) {
        return this.addEvent((EncodedChunk) object);
    }
}

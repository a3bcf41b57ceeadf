/*
 * Tracks outstanding requests and issues their ids: nextId draws increasing ids from an atomic
 * counter, add stores a Packet in the first free slot, and remove hands back the one whose call
 * has the same transactionId as the reply.
 */
package com.quanoria.app.uv.downloader.support.codec;

import java.util.concurrent.atomic.AtomicInteger;

import com.quanoria.app.uv.downloader.support.message.MethodCall;

public final class FrameSlots {

    private Packet[] slots = null;
    private AtomicInteger counter = null;
    private volatile int lastId = -1;

    public FrameSlots(final int numSlots) {
        this(numSlots, 1);
    }

    public FrameSlots(final int numSlots, final int startIndex) {
        this.slots = new Packet[numSlots];
        this.counter = new AtomicInteger(startIndex);
    }

    public int getLastId() {
        return this.lastId;
    }

    public int nextId() {
        // Returns the counter value before it is incremented and records it as lastId; the first
        // call on an instance built with the default start returns 1.
        return this.lastId = this.counter.getAndIncrement();
    }

    public synchronized void clear() {
        this.slots = new Packet[this.slots.length];
    }

    public synchronized void add(final Packet request) {
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] == null) {
                this.slots[i] = request;
                return;
            }
        }
        // No free slot left: the array doubles and the request goes just past the old end, e.g. a
        // full 2-slot array becomes 4 slots with it at index 2.
        final Packet[] newSlots = new Packet[2 * this.slots.length];
        System.arraycopy(this.slots, 0, newSlots, 0, this.slots.length);
        newSlots[this.slots.length] = request;
        this.slots = newSlots;
    }

    public synchronized Packet remove(final MethodCall callback) {
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] == null) {
                continue;
            }
            if (this.slots[i].call.transactionId != callback.transactionId) {
                continue;
            }
            final Packet handler = this.slots[i];
            this.slots[i] = null;
            return handler;
        }
        return null;
    }

}

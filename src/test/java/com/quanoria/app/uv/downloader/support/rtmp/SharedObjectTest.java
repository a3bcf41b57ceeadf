/*
 * Drives a SharedObject directly: local puts are flushed into a list that stands in for the
 * sender, and server messages arrive as SharedObjectInfo built by updates. One test checks that
 * two flushes of the same key, confirmed in turn, leave the latest value. The other checks that a
 * named message reaches the responder with its arguments.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;
import com.quanoria.app.uv.downloader.support.message.SharedObjectRequest;

/** A shared object's local changes, their confirmations and the server's messages. */
class SharedObjectTest {
	static SharedObjectInfo updates(SharedObjectRequest... requests) {
		final SharedObjectInfo info = new SharedObjectInfo("so", 1, false);
		for (SharedObjectRequest request : requests) info.entries.add(request);
		return info;
	}

	@Test
	void eachFlushedChangeIsConfirmedWithItsValue() {
		final List<SharedObjectInfo> sent = new ArrayList<SharedObjectInfo>();
		// sent::add collects each outgoing flush in place of a network send.
		final SharedObject so = new SharedObject("so", false, new NoOpEventListener(), sent::add);
		so.getData().put("k", "a");
		so.flush();
		so.getData().put("k", "b");
		so.flush();
		// One confirmation per flush, both for k with no value: the "b" from the second put must
		// survive the confirmation of the first.
		so.processUpdates(updates(new SharedObjectRequest(5, "k", null), new SharedObjectRequest(5, "k", null)));
		assertEquals("b", so.getData().get("k"));
	}

	@Test
	void messageReachesTheResponderOfANamedObject() {
		final List<Object[]> calls = new ArrayList<Object[]>();
		final SharedObject so = new SharedObject("so", false, new NoOpEventListener(), sent -> { });
		// The responder records the operation name and first argument, so the check below sees
		// exactly one call, for "hello" with "world".
		so.setResponder((command, operation, callback, arguments) -> calls.add(new Object[] { operation, arguments[0] }));
		so.processUpdates(updates(new SharedObjectRequest(6, "hello", new Object[] { "world" })));
		assertEquals(1, calls.size());
		assertArrayEquals(new Object[] { "hello", "world" }, calls.get(0));
	}
}

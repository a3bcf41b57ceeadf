/*
 * Map view of a SharedObject's data that stores null as SharedObject.NULL_VALUE in the backing map
 * and turns it back into null on reads. put and remove leave the backing map alone: they queue a
 * request on the owner (type 3 for a set, 10 for a remove), and put also records the value as
 * pending. The backing map changes only when processUpdates applies incoming updates through
 * putQuiet, restorePending or removeQuiet.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.message.SharedObjectRequest;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class SharedObjectMap extends AbstractMap
{
	private static final long serialVersionUID = -8534991009956310484L;

	private final Map backing;

	/**
	 * Holds values set locally that are waiting for a type-5 update, keyed by name. Access is
	 * guarded by the map's own lock.
	 */
	private final Map pending;

	final SharedObject owner;

	public SharedObjectMap(SharedObject owner, Map backing)
	{
		this.owner = owner;
		this.backing = backing;

		this.pending = new HashMap(16);
	}

	@Override
	public void clear()
	{
		// Queues a remove request for each key. The backing map stays unchanged until type-9
		// updates remove the entries.
		for (String key : (Set<String>) backing.keySet())
		{
			remove(key);
		}
	}

	/**
	 * entrySet, keySet and values expose the backing map directly, so values read through them
	 * show NULL_VALUE rather than null.
	 */
	public Set<Entry<String, Object>> entrySet()
	{
		return backing.entrySet();
	}

	public Set<String> keySet()
	{
		return backing.keySet();
	}

	public Collection<Object> values()
	{
		return backing.values();
	}

	public boolean containsKey(Object key)
	{
		return backing.containsKey(key);
	}

	public boolean containsValue(Object value)
	{
		// containsValue(null) looks for the marker, matching how nulls are stored.
		return backing.containsValue(value == null ? SharedObject.NULL_VALUE : value);
	}

	@Override
	public Object get(Object key)
	{
		Object value = backing.get(key);
		return value == SharedObject.NULL_VALUE ? null : value;
	}

	public Object setAndNotify(String key, Object value)
	{
		// The old value comes from the backing map, not from an earlier pending value. For
		// example, two puts of a key holding 1 both return 1 until an update arrives.
		Object oldValue = get(key);
		rememberPending(key, value);
		owner.queueEvent(new SharedObjectRequest(3, key, value));
		return oldValue;
	}

	public Object remove(Object key)
	{
		Object oldValue = backing.get(key);
		// A missing key returns null and queues nothing. A key holding the marker is present, so
		// it queues a remove and also returns null.
		if (oldValue == null)
			return null;

		owner.queueEvent(new SharedObjectRequest(10, key.toString(), null));
		return oldValue == SharedObject.NULL_VALUE ? null : oldValue;
	}

	public int size()
	{
		return backing.size();
	}

	public Object putQuiet(String key, Object value)
	{
		backing.put(key, value == null ? SharedObject.NULL_VALUE : value);
		// Returns the new value, not the previous one.
		return value;
	}

	public Object restorePending(String key)
	{
		// When nothing is pending, the current value is written back unchanged, so a type-5 update
		// for a key never set locally changes nothing.
		Object value = takePending(key);
		backing.put(key, value == null ? SharedObject.NULL_VALUE : value);
		return value;
	}

	public Object removeQuiet(String key)
	{
		Object value = backing.remove(key);
		return value == SharedObject.NULL_VALUE ? null : value;
	}

	private void rememberPending(String key, Object value)
	{
		synchronized (pending)
		{
			pending.put(key, value);
		}
	}

	/**
	 * A key set again after an earlier flush is confirmed twice, and the first confirmation takes
	 * its latest value; the second then keeps the value the key has.
	 */
	private Object takePending(String key)
	{
		synchronized (pending)
		{
			return pending.containsKey(key) ? pending.remove(key) : get(key);
		}
	}

	@Override
	public Object put(Object k, Object v)
	{
		// A non-String key throws ClassCastException.
		String key = (String) k;

		return setAndNotify(key, v);
	}
}

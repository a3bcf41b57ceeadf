package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.client.NetStream;
import com.quanoria.app.uv.downloader.support.client.SharedObjectEvent;
import com.quanoria.app.uv.downloader.support.callback.CallInvoker;
import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;
import com.quanoria.app.uv.downloader.support.message.SharedObjectRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a shared object.
 */
public final class SharedObject
{
	/**
	 * Stored in the backing map in place of null, since ConcurrentHashMap rejects null values.
	 * SharedObjectMap turns it back into null on reads.
	 */
	static final Object NULL_VALUE = new Object();

	private final String name;
	private final boolean persistent;
	private final ClientCallbacks handler;
	private final SharedObjectListener callback;
	private final NetStream connection;

	private CallInvoker responder = null;
	private int version = 0;
	private SharedObjectMap data = null;

	/**
	 * Requests queued since the last flush, or null when nothing is pending. It is volatile so
	 * flush sees a batch built under the queueEvent lock.
	 */
	private volatile SharedObjectInfo batch = null;

	/**
	 * @param name
	 *            the name of the shared object.
	 * @param persistent
	 *            whether the shared object is persistent.
	 * @param handler
	 *            RTMP event handler.
	 * @param callback
	 *            receives the queued updates on flush.
	 */
	public SharedObject(String name, boolean persistent, ClientCallbacks handler, SharedObjectListener callback)
	{
		connection = null;

		this.name = name;
		this.persistent = persistent;
		this.handler = handler;
		this.callback = callback;

		data = new SharedObjectMap(this, new ConcurrentHashMap<String, Object>(16));
	}

	/**
	 * Constructs a new shared object.
	 * @param conn
	 *            RMTP net stream.
	 */
	public SharedObject(NetStream conn, ClientCallbacks handler, SharedObjectListener callback)
	{
		connection = conn;

		name = conn.getName();
		persistent = conn.isPersistent();
		this.handler = handler;
		this.callback = callback;

		data = new SharedObjectMap(this, new ConcurrentHashMap<String, Object>(16));
	}

	public void setResponder(CallInvoker responder)
	{
		this.responder = responder;
	}

	public final String getName()
	{
		return name;
	}

	public void open()
	{
		// Only queues the request. Nothing is sent until flush runs.
		queueEvent(new SharedObjectRequest(1));
	}

	public void invoke(String methodName, Object... arguments)
	{
		queueEvent(new SharedObjectRequest(6, methodName, arguments));
	}

	public void sync()
	{
		// Unlike open and invoke, sync flushes straight away, so anything queued earlier goes out
		// in the same batch.
		queueEvent(new SharedObjectRequest(2));

		flush();
	}

	/**
	 * Applies the received updates and returns the resulting change events.
	 * @param updates
	 * @return
	 */
	public List processUpdates(SharedObjectInfo updates)
	{
		// Stored first so that requests queued after this carry the received version.
		version = updates.version;

		int size = updates.entries.size();
		List list = new ArrayList(size);

		// Requests are handled in received order and give at most one event each. Types not listed
		// are skipped.
		for (SharedObjectRequest request : (List<SharedObjectRequest>) updates.entries)
		{
			switch (request.type) {

				case 4:
				{
					String key = request.name;
					Object oldValue = data.get(key);
					Object newValue = data.putQuiet(key, request.value);

					list.add(new SharedObjectEvent(
							2,
							key,
							oldValue,
							newValue));

					break;
				}

				case 5:
				{
					String key = request.name;
					Object oldValue = data.get(key);
					// Uses the value remembered locally by setAndNotify, not a value carried in
					// the request.
					Object newValue = data.restorePending(key);

					list.add(new SharedObjectEvent(
							2,
							key,
							oldValue,
							newValue));

					break;
				}

				case 6: // send message
				{
					// A message gives no event. It goes to the responder if one is set and is
					// dropped otherwise. An object made by name has no net stream to pass.
					if (responder != null)
						responder.invoke(connection == null ? null : connection.getData(), request.name, null, (Object[]) request.value);

					break;
				}

				case 7:
				{
					String key = request.name;
					Object value = request.value;

					list.add(new SharedObjectEvent(
							3,
							key,
							value,
							value));
					break;
				}

				case 8:
				{
					list.add(new SharedObjectEvent(1));
					break;
				}

				case 9:
				{
					String key = request.name;
					Object oldValue = data.removeQuiet(key);

					list.add(new SharedObjectEvent(
							2,
							key,
							oldValue,
							null));

					break;
				}

				case 11:
				{
					list.add(new SharedObjectEvent(0));
					break;
				}

			}
		}

		if (list != null)
		{
			handler.onList(list);
		}

		return list;
	}

	public Map getData()
	{
		return data;
	}

	public int getUpdateCount()
	{
		return 0;
	}

	public synchronized void flush()
	{
		// With nothing queued, the listener is not called.
		if (batch == null)
			return;

		// The batch is detached under the queueEvent lock and before the callback, so no request
		// joins it once detached, and requests queued during onFlush start a new batch.
		SharedObjectInfo batch = this.batch;
		this.batch = null;

		callback.onFlush(batch);
	}

	// ~ Utilities ---------------------------------------------------------------------------------

	synchronized void queueEvent(SharedObjectRequest event)
	{
		// The batch is created lazily and takes the current name, version and persistence.
		if (batch == null)
			batch = new SharedObjectInfo(name, version, persistent);

		// An equal request already queued (by its equals) is moved to the end instead of being
		// added twice.
		batch.entries.remove(event);
		batch.entries.add(event);
	}
}

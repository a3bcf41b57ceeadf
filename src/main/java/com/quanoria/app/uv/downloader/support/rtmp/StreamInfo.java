/*
 * Per-stream record that ties a server stream id to its client session, callbacks, statistics,
 * publishing flag and last status map. Equality is identity, while the hash code comes from the
 * owning session.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.client.ClientSession;
import com.quanoria.app.uv.downloader.support.client.StreamStatistics;

import java.util.HashMap;
import java.util.Map;

public final class StreamInfo
{
	/**
	 * CreateStreamResult fills this from the connection's transaction counter, so it differs from
	 * the stream id.
	 */
	public final int id;
	public final int streamId;
	public boolean publishing = false;
	public final ClientSession owner;
	public final ClientCallbacks handler;
	public StreamStatistics info = null;

	public Map lastStatus = new HashMap();

	public StreamInfo(int id, int streamId, ClientSession owner, ClientCallbacks handler)
	{
		this(id, streamId, owner, handler, null);
	}

	public StreamInfo(int id, int streamId, ClientSession owner, ClientCallbacks handler, StreamStatistics info)
	{
		this.id = id;
		this.streamId = streamId;
		this.owner = owner;
		this.handler = handler;
		this.info = info;
	}

	// owner position, at least 100
	public int getBufferLengthMs()
	{
		// The position is truncated to an int and then raised to at least 100. For example, 42.7
		// gives 42, which becomes 100, while 2500.9 gives 2500.
		int pts = (int) owner.getPosition();
		if (pts < 100)
			pts = 100;

		return pts;
	}

	@Override
	public boolean equals(Object obj)
	{
		return this == obj;
	}

	@Override
	public int hashCode()
	{
		// Only the same object is equal, so reusing the owner's hash keeps the equals and hashCode
		// contract; records sharing an owner land in the same bucket.
		return owner.hashCode();
	}

	@Override
	public String toString()
	{
		return "NetStreamInfo [" + id + "," + streamId + ',' + publishing + ']';
	}
}

package com.quanoria.app.uv.downloader.support.client;

/**
 * One change of a shared object: 0 connected, 1 cleared, 2 value changed (newValue null when
 * removed), 3 status (key is the code, the values the level).
 */
public class SharedObjectEvent {
	public final int type;
	public final String key;
	public final Object oldValue;
	public final Object newValue;

	public SharedObjectEvent(int type) {
		this(type, null, null, null);
	}

	public SharedObjectEvent(int type, String key, Object oldValue, Object newValue) {
		this.type = type;
		this.key = key;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
}

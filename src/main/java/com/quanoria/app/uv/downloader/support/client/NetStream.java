package com.quanoria.app.uv.downloader.support.client;

/**
 * The client's handle of a shared object.
 */
public interface NetStream {
	/** The shared object name. */
	String getName();

	/** Whether the shared object is persistent. */
	boolean isPersistent();

	/** The object that receives the shared object's "send" messages. */
	Object getData();
}

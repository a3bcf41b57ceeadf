/*
 * Receives each batch of queued shared-object requests once SharedObject.flush detaches it.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;

public interface SharedObjectListener
{
	void onFlush(SharedObjectInfo sharedObject);
}

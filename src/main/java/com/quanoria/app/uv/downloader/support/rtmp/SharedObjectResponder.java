/*
 * Listener that connectTo gives each SharedObject. On flush it sends the update through the owner,
 * which reports send failures to the listener captured here.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.message.SharedObjectInfo;

class SharedObjectResponder implements SharedObjectListener {

        private final ClientCallbacks callback;
	private final RtmpConnection owner;

	SharedObjectResponder(RtmpConnection owner, ClientCallbacks listener) {
                this.owner = owner;
		this.callback = listener;
	}

	public void onFlush(SharedObjectInfo message) {
		owner.sendSharedObjectUpdate(message, callback);
	}
}

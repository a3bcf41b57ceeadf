/*
 * Runnable queued by onNetStatus. When its flag is true it calls the owner's notifyStatus, which
 * removes shared objects, clears stream listeners and shuts down.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import java.util.Map;

class StatusNotifyTask implements Runnable {

	private final boolean notify;
	private final Map status;
        private final RtmpConnection owner;

	StatusNotifyTask(RtmpConnection owner, boolean goTask, Map status) {
                this.owner = owner;
		this.notify = goTask;
		this.status = status;
	}

	public void run() {
		if (notify)
			owner.notifyStatus(status);
	}
}

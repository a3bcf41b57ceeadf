/*
 * Runnable queued by RtmpConnection.onIoError. It first passes the message to the given listener's
 * onNotice, adding the exception's text when there is one. It then calls onNetStatus with a
 * NetConnection.Connect.Closed status and a true flag, which queues a StatusNotifyTask that shuts
 * the connection down.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

import com.quanoria.app.uv.downloader.support.protocol.Messages;

class ConnectionErrorTask implements Runnable {
        private final ClientCallbacks callback;
        private final String message;
        private final Exception exception;
        private final RtmpConnection owner;

        ConnectionErrorTask(RtmpConnection owner, ClientCallbacks listener, String message, Exception ioe) {
                this.owner = owner;
                this.callback = listener;
                this.message = message;
                this.exception = ioe;
        }

        public void run() {
                callback.onNotice(message + (exception == null ? "" : " : " + exception.getMessage()));
                owner.onNetStatus(owner.callback, Messages.buildStatusInfo("NetConnection.Connect.Closed", "Closed 'cause of I/O error: " + message), true);
        }
}

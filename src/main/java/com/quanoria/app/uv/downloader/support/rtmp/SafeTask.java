/*
 * Wraps a dispatcher task so any Exception it throws is logged with the task's name through the
 * owner's logger instead of reaching the executor.
 */
package com.quanoria.app.uv.downloader.support.rtmp;

class SafeTask implements Runnable {

	private final Runnable task;
	private final String name;
        private final RtmpConnection owner;

	SafeTask(RtmpConnection owner, Runnable taskContext, String name) {
                this.owner = owner;
		this.task = taskContext;
		this.name = name;
	}

	public void run() {
		try {
			task.run();
		} catch (Exception ex) {
			owner.logger.log(2, "Exception during task execution", ex, name);
		}
	}
}

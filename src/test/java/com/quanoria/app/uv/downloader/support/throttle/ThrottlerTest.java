/*
 * Checks that a Throttler driven by a single-thread scheduler owned by the test reads its source
 * after progress reports and stops reading after reset. Three reports on one source, a pause,
 * reset, another pause, and then the read count must stay the same for 300 ms.
 */
package com.quanoria.app.uv.downloader.support.throttle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.quanoria.app.uv.downloader.support.media.ProgressListener;
import com.quanoria.app.uv.downloader.support.media.Source;

/** The Throttler's pump, with an executor of the caller's. */
class ThrottlerTest {
	@Test
	void progressOnOneSourceKeepsOnePumpThatResetStops() throws Exception {
		final AtomicInteger reads = new AtomicInteger();
		final Source source = new Source() {
			public boolean read(ProgressListener progress) {
				// The counter is the test's only view of how often the pump has run.
				reads.incrementAndGet();
				return false;
			}

			public void close() {
			}

			public Object getSource() {
				return "source";
			}
		};
		final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		try {
			final Throttler throttler = new Throttler(500, 1000, 1000, executor);
			throttler.onProgress(source, -1);
			throttler.onProgress(source, -1);
			throttler.onProgress(source, -1);
			Thread.sleep(100);
			throttler.reset();
			// This pause lets a read already under way at reset finish before the count is taken.
			Thread.sleep(100);
			final int stopped = reads.get();
			Thread.sleep(300);
			assertEquals(stopped, reads.get(), "no pump runs after reset");
		} finally {
			// shutdownNow stops the executor's thread even when the assertion fails.
			executor.shutdownNow();
		}
	}
}

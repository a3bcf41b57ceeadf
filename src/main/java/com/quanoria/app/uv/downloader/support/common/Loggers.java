package com.quanoria.app.uv.downloader.support.common;

import com.quanoria.app.uv.downloader.support.logging.Logger;

import java.io.PrintStream;
import java.util.Arrays;

/**
 * Factory of the loggers the downloader hands to its connections.
 */
public final class Loggers {
	/** Prints nothing: every level is below its threshold. */
	private static final Logger QUIET = new PrintLogger(Integer.MAX_VALUE, "", System.err);

	/**
	 * Prints every message of the given level or above to System.err, with the logger's name, its
	 * arguments and the stack trace of its error.
	 */
	public static Logger debugLogger(final int level, final String name) {
		return new PrintLogger(level, name, System.err);
	}

	/** The quiet logger used unless debug mode is on. */
	public static Logger defaultLogger() {
		return QUIET;
	}

	private static final class PrintLogger implements Logger {
		private final int level;
		private final String name;
		private final PrintStream out;

		PrintLogger(final int level, final String name, final PrintStream out) {
			this.level = level;
			this.name = name;
			this.out = out;
		}

		public void log(final int level, final String message, final Throwable error, final Object... args) {
			if (level < this.level) return;
			synchronized (out) {
				out.println("[" + name + "] " + level + " " + message + ((args == null || args.length == 0) ? "" : " " + Arrays.deepToString(args)));
				if (error != null) error.printStackTrace(out);
			}
		}
	}

	private Loggers() {
	}
}

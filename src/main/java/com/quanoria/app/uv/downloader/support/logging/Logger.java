package com.quanoria.app.uv.downloader.support.logging;

/**
 * Receives the diagnostic messages of a connection. The arguments are the values the message is
 * about, and error may be null.
 */
public interface Logger {
	void log(int level, String message, Throwable error, Object... args);
}

package com.quanoria.app.uv.downloader.support.rtmp;

import java.util.List;
import java.util.Map;

/**
 * Receives the events of a connection or of one of its streams. RtmpConnection calls it from its
 * dispatcher.
 */
public interface ClientCallbacks
{
	/**
	 * A message about an I/O failure; the connection closes after it.
	 */
	void onNotice(String msg);

	/**
	 * A status map (code, level, description): onStatus, the connect result or a local status.
	 */
	void onInfo(Map info);

	/**
	 * The map of a stream's onMetaData.
	 */
	void onResult(Map result);

	/**
	 * The map of a stream's onPlayStatus.
	 */
	void onCommand(Map statusInfo);

	/**
	 * The map of a stream's onCuePoint.
	 */
	void onEvent(Map event);

	/**
	 * Any other data a stream received, under its name.
	 */
	void onNamedEvent(String name, Map information);

	/**
	 * The SharedObjectEvent list of one shared object update.
	 */
	void onList(List events);

	/**
	 * The byte count the peer acknowledged and the bytes still queued for sending.
	 */
	void onProgress(long total, long current);

	void onCount(int count);

	void onSize(int size);
}

package com.quanoria.app.uv.downloader.support.client;

import com.quanoria.app.uv.downloader.support.media.MediaData;

/**
 * Receives what a played stream carries and reports its buffer level.
 */
public interface StreamStatistics {
	double getBufferLevel();

	/** Audio data. */
	void addAudio(MediaData frame);

	/** Video data. */
	void addVideo(MediaData frame);

	/** Aggregate data: FLV tags as they are. */
	void addAggregate(MediaData frame);

	/** onCuePoint data. */
	void addCuePoint(Object data);

	/** onMetaData data. */
	void addMetaData(Object data);

	/** Any other named data. */
	void setProperty(String property, Object value);
}

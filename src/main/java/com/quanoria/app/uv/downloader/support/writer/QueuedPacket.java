/*
 * Holds one pending FLV tag, its type (8 audio, 9 video, 18 script data), output timestamp and
 * payload, for drain to order by timestamp.
 */
package com.quanoria.app.uv.downloader.support.writer;

final class QueuedPacket
{
               final StreamWriter writer;
    public final int       type;
    public final long      timestamp;
    public final Object    payload;

    public QueuedPacket(StreamWriter writer, int type, long timestamp, Object payload)
    {
        this.writer = writer;
        this.type = type;
        this.timestamp = timestamp;
        this.payload = payload;
    }
}
